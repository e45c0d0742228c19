/*
 * Displays one article as a header view plus a vertical list of content segments, with
 * pull-to-refresh. It is driven by ArticleDetailStateMachine, a ViewModel that this fragment also
 * observes. User actions such as toolbar navigation, refresh and link taps are sent to the state
 * machine, and every resulting state is applied in onChanged. States can show a loading spinner,
 * fill the list, open a WebViewFragment child for a tapped link, show an error, or navigate up
 * when the article is completed. The article id arrives as a UUID in the arguments and is wrapped
 * in an OMReference.
 */
package com.melvonix.tpg.common.android.packages.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.addChildFragment
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.WebViewFragment
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.ItemSpacerDecoration
import com.melvonix.tpg.common.android.view.article.ArticleView
import com.melvonix.tpg.common.android.view.article.articlecontent.ArticleContentAdapter
import com.melvonix.tpg.packages.article.Article
import com.melvonix.tpg.packages.article.contentSegments
import java.util.UUID

class ArticleDetailFragment : Fragment(), Observer<ArticleDetailStateMachine.State> {

    // Components
    private lateinit var toolbar: Toolbar
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var articleHeaderView: ArticleView

    // Properties
    private lateinit var articleId: OMReference<Article>
    /**
     * The ViewModel is scoped to this fragment, and this fragment registers itself as observer the
     * first time the property is read, which happens no later than onStart.
     */
    internal val stateMachine: ArticleDetailStateMachine by lazy {
        ViewModelProvider(this).get(ArticleDetailStateMachine::class.java).also { it.observe(this, this) }
    }
    /**
     * The adapter starts empty. A link tap asks the state machine for a web view instead of
     * opening one, so the page only appears when a ShowingWebView state reaches onChanged.
     */
    private val contentsAdapter: ArticleContentAdapter by lazy {
        ArticleContentAdapter(
                emptyList(),
                appColor(AppTheme.Color.BLACK_1),
                onClickUrl = { stateMachine.showWebView(it) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "articleId" argument must hold a UUID; the cast throws if the value is missing or of
        // another type.
        arguments?.let { args -> articleId = OMReference(args.getSerializable("articleId") as UUID, Article::class.java) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_article_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bind components
        toolbar = view.findViewById(R.id.toolbar)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        articleHeaderView = view.findViewById(R.id.articleHeaderView)

        // Initialize views
        toolbar.setNavigationOnClickListener { stateMachine.dismiss() }

        // Initialize recycler view
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = contentsAdapter
        // Items are separated by 20 dp, converted to pixels for the current display density.
        recyclerView.addItemDecoration(ItemSpacerDecoration(requireContext().convertDpToPixels(20)))

        // Initialize refresh layout
        refreshLayout.setOnRefreshListener { stateMachine.refresh(articleId) }
    }

    override fun onStart() {
        super.onStart()

        // Only the first start triggers a load. Later starts call back(), the same call used when
        // the web view or an error is dismissed.
        if (stateMachine.state is ArticleDetailStateMachine.State.Start) {
            stateMachine.refresh(articleId)
        } else {
            stateMachine.back()
        }
    }

    override fun onChanged(state: ArticleDetailStateMachine.State) {
        // States delivered while the fragment is detached from an activity are ignored.
        activity ?: return
        // The spinner is cleared on every state and turned back on only for Loading.
        refreshLayout.isRefreshing = false
        when (state) {
            is ArticleDetailStateMachine.State.Start -> { /*do nothing*/ }
            is ArticleDetailStateMachine.State.Loading -> {
                refreshLayout.isRefreshing = true
                // If the referenced article is already available locally, its title and header are
                // shown while the fresh copy loads.
                articleId.actualObject?.let { configure(it) }
            }
            is ArticleDetailStateMachine.State.Presenting -> {
                configure(state.article)
                // Only Presenting replaces the list items; other states keep whatever the list
                // shows.
                contentsAdapter.setItems(state.article.contentSegments)
            }
            is ArticleDetailStateMachine.State.ShowingWebView -> addChildFragment(
                    WebViewFragment.create(state.url, state.article.title, dismissAction = { stateMachine.back() }),
                    R.id.rootView
            )
            is ArticleDetailStateMachine.State.ShowingError -> showError(state.error) { stateMachine.back() }
            is ArticleDetailStateMachine.State.Completed -> findNavController().navigateUp()
        }
    }

    /**
     * Shared by Loading and Presenting. A null title leaves the toolbar blank.
     */
    private fun configure(article: Article) {
        toolbar.title = article.title.orEmpty()
        articleHeaderView.configure(article)
    }

}
