/*
 * Shows articles the way a caller does. An ArticleDetailFragment, hosted by id, lists a header and
 * its segments and opens a tapped link in a child WebViewFragment. Article and showcase lists are
 * built from OMQuery results with the forArticles and forShowcaseArticles adapters and must show
 * titles and hand back the tapped article. Both tests sign in first.
 */
package com.melvonix.tpg.common.android.packages.articles

import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.descending
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.WebViewFragment
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.common.android.view.article.forArticles
import com.melvonix.tpg.common.android.view.article.forShowcaseArticles
import com.melvonix.tpg.domain.article.TpgShowcaseArticle
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.packages.article.Article
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Articles as a caller shows them: the detail screen with its segments and links, and the article and showcase lists. */
@RunWith(RobolectricTestRunner::class)
class ArticlesTest : DriverAppTest() {

    @Test
    fun articleShowsItsSegmentsInOrderAndOpensALinkInTheWebView() {
        Caller.signIn()
        // The fragment reads the article as a serializable UUID under "articleId".
        val detail = Caller.host(ArticleDetailFragment().apply { arguments = Bundle().apply { putSerializable("articleId", UUID.fromString(ARTICLE)) } })

        // The header, then its segments in their sequence (the list shows what fits on the screen)
        assertTrue(AppHost.waitFor { shownTexts(detail.requireView()).any { it.contains("https://") } })
        val texts = shownTexts(detail.requireView())
        assertTrue(texts.contains("Packing fragile items") && texts.any { it.startsWith("Published on ") })
        // The text shown just before the first paragraph with a link must be its heading.
        assertEquals("Before moving day", texts[texts.indexOfFirst { it.contains("https://") } - 1])
        // itemCount counts every row, including rows not on screen, unlike the shown texts.
        assertEquals(4, detail.requireView().findViewById<RecyclerView>(com.melvonix.tpg.common.android.R.id.recyclerView).adapter!!.itemCount)

        // Tapping the link in a paragraph opens it in the web view, over the article
        val paragraph = texts.first { it.contains("https://") }.let { body ->
            allViews(detail.requireView()).filterIsInstance<TextView>().first { it.text.toString() == body }
        }
        (paragraph.text as Spanned).getSpans(0, paragraph.text.length, ClickableSpan::class.java).single().onClick(paragraph)
        // The web view fragment is added to the detail's child fragments, and its view exists only
        // after it is created.
        assertTrue(AppHost.waitFor { detail.childFragmentManager.fragments.any { it is WebViewFragment && it.view != null } })
        val web = allViews(detail.childFragmentManager.fragments.first { it is WebViewFragment }.requireView()).filterIsInstance<WebView>().single()
        // The shadow records the last URL the WebView was asked to load.
        assertEquals("https://help.example/packing-boxes", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun articleAndShowcaseCellsShowTheirArticlesAndHandBackTheTappedOne() {
        Caller.signIn()
        val articles = Caller.results(OMQuery(Article::class.java).includeNamed("coverImage"))
        // Showcases are sorted newest publishAt first, which sets the order expected below.
        val showcases = Caller.results(OMQuery(TpgShowcaseArticle::class.java).includeNamed("coverImage").sortBy(TpgShowcaseArticle::publishAt.descending()))
        var tapped: Article? = null
        // Both adapters' tap callbacks write the same variable, so tapped shows whichever list was
        // tapped last.
        val articleList = list(ArrayAdapter.forArticles(articles.toTypedArray()) { tapped = it })
        val showcaseList = list(ArrayAdapter.forShowcaseArticles(showcases.toTypedArray()) { tapped = it })

        assertEquals("Packing fragile items", shownTexts(articleList).first())
        assertTrue(shownTexts(articleList).any { it.startsWith("Published on ") })
        // The filter keeps only these two titles in the order shown, which checks their order
        // whatever else the list shows.
        assertEquals(listOf("Moving a piano across town", "A cold-chain delivery"),
            shownTexts(showcaseList).filter { it == "Moving a piano across town" || it == "A cold-chain delivery" })

        // This taps the second laid-out row of the showcase list, which must hand back that row's
        // article.
        showcaseList.getChildAt(1).performClick()
        assertEquals("A cold-chain delivery", tapped?.title)
    }

    /** The caller's list: a recycler view built in code on its own screen. */
    private fun list(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            activity.setContentView(this)
            // Idling the main looper runs layout so the rows are bound before they are read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }

    /**
     * Lists the view and all its descendants depth first, parents before children, including
     * hidden views, unlike shownTexts.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    companion object {
        const val ARTICLE = "9a9d2a4a-dfeb-42b2-9326-ff8fbc4b290a"
    }
}
