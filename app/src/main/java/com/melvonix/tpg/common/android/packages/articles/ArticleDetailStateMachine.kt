/*
 * Drives the article detail screen through a sealed set of states, starting at Start and ending at
 * Completed. refresh moves to Loading and asks the article reference to load with its segments;
 * the load callback routes to success or fail. Each public method acts only from specific states
 * and otherwise does nothing, so calls made in the wrong state are ignored. From an error, back
 * either shows an object the reference already holds or resets to Start and reloads.
 */
package com.melvonix.tpg.common.android.packages.articles

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.objectmodel.loadError
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.tpg.packages.article.Article

class ArticleDetailStateMachine: ObservableStateMachine<ArticleDetailStateMachine.State>(State.Start) {

    sealed class State: FSMState {
        object Start: State()
        data class Loading(val articleId: OMReference<Article>): State()
        data class Presenting(val article: Article): State()
        data class ShowingWebView(val url: String, val article: Article): State()
        data class ShowingError(val error: Exception, val articleId: OMReference<Article>): State()
        object Completed: State()
    }

    /**
     * Only Start or Presenting may begin a load; calls made while Loading, showing an error or web
     * view, or Completed are dropped.
     */
    fun refresh(articleId: OMReference<Article>) {
        when (state) {
            is State.Start, is State.Presenting -> {
                // Loading is set before load is called so that success or fail, which only act in
                // Loading, accept the result even if the callback fires at once.
                this.state = State.Loading(articleId)

                articleId.load(arrayOf(Article::segments)) { article, error ->
                    if (error != null || article == null) {
                        // A null article with no error still counts as a failure, using the
                        // reference's loadError.
                        fail(error ?: articleId.loadError)
                    } else {
                        success(article)
                    }
                }
            }

            else -> Unit
        }
    }

    /**
     * Acts only while still Loading, so a result that arrives after the state has moved on is
     * discarded.
     */
    private fun success(article: Article) {
        when (state) {
            is State.Loading -> this.state = State.Presenting(article)

            else -> Unit
        }
    }

    /**
     * Keeps the articleId from Loading so back can retry the same reference.
     */
    private fun fail(error: Exception) {
        when (val state = state) {
            is State.Loading -> this.state = State.ShowingError(error, state.articleId)

            else -> Unit
        }
    }

    /**
     * Opening a web view is only allowed from Presenting; the article is kept for returning via
     * back.
     */
    fun showWebView(url: String) {
        when (val state = state) {
            is State.Presenting -> this.state = State.ShowingWebView(url, state.article)

            else -> Unit
        }
    }

    fun back() {
        when (val state = state) {
            is State.ShowingWebView -> this.state = State.Presenting(state.article)

            is State.ShowingError -> {
                val article = state.articleId.actualObject
                if (article != null) {
                    this.state = State.Presenting(article)
                } else {
                    // Reset to Start first because refresh ignores the ShowingError state.
                    this.state = State.Start
                    refresh(state.articleId)
                }
            }

            else -> Unit
        }
    }

    /**
     * Completed is reached only from Presenting.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> this.state = State.Completed

            else -> Unit
        }
    }
}
