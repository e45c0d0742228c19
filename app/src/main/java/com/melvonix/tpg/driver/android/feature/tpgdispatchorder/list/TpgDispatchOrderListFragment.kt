/*
 * Shows a list of dispatch orders for one dispatch status, driven by a state machine held as a
 * ViewModel. The status comes from the fragment arguments. Pull to refresh, scrolling to the last
 * row and tapping a row are forwarded to the state machine. Every state change comes back through
 * onChanged, which redraws the spinner, the placeholder and the rows, or navigates to the detail
 * screen.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.view.tpgdispatchorder.forTpgDispatchOrderList
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragmentDirections

class TpgDispatchOrderListFragment : Fragment(), Observer<TpgDispatchOrderListStateMachine.State> {

    //region - companion object
    companion object {
        private const val ARG_DISPATCH_STATUS = "TpgDispatchOrder.dispatchStatus"

        /**
         * The status is stored as its string value, and onCreate turns it back into a
         * DispatchStatus with withValue.
         */
        fun newInstance(dispatchStatus: TpgDispatchOrder.DispatchStatus): TpgDispatchOrderListFragment {
            val fragment = TpgDispatchOrderListFragment()
            val args = Bundle()
            args.putString(ARG_DISPATCH_STATUS, dispatchStatus.value)
            fragment.arguments = args
            return fragment
        }
    }
    //endregion

    //region - lazy
    private val stateMachine: TpgDispatchOrderListStateMachine by lazy {
        // The first access fetches the ViewModel scoped to this fragment and registers the
        // fragment as its observer. Because the delegate is lazy, observe runs only once per
        // fragment instance.
        ViewModelProvider(this).get(TpgDispatchOrderListStateMachine::class.java).apply {
            observe(this@TpgDispatchOrderListFragment, this@TpgDispatchOrderListFragment)
        }
    }
    //endregion

    private var dispatchStatus: TpgDispatchOrder.DispatchStatus =
        TpgDispatchOrder.DispatchStatus.Assigned

    /**
     * The adapter starts with no rows and is filled only by the Presenting state. Tapping a row
     * asks for ShowingDetail rather than navigating directly.
     */
    private var listAdapter = ArrayAdapter.forTpgDispatchOrderList(arrayOf<TpgDispatchOrder>()) { item ->
        stateMachine.showDetail(item)
    }

    //region - Fragment LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument, or a value withValue does not recognise, leaves the default Assigned
        // in place.
        val rawValue = this.arguments?.getString(ARG_DISPATCH_STATUS)
        if (rawValue != null) {
            val dispatchStatus = TpgDispatchOrder.DispatchStatus.withValue(rawValue)
            if (dispatchStatus != null) {
                this.dispatchStatus = dispatchStatus
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is not attached to the container because the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_tpg_dispatch_order_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = listAdapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener(
                object: SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        stateMachine.refresh(dispatchStatus)
                    }
                }
            )
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            addOnScrollListener(
                object: RecyclerView.OnScrollListener() {

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        // Finds the last fully visible row. NO_POSITION, which is also used when
                        // the layout manager is not a LinearLayoutManager, becomes null so nothing
                        // is loaded. Example: with 20 rows, loadNext runs once row 19 is fully on
                        // screen. It can run again on later scroll events while that row stays
                        // visible.
                        when (val lastVisibleItemPosition =
                            (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition()
                                ?: RecyclerView.NO_POSITION) {
                            RecyclerView.NO_POSITION -> null
                            else -> lastVisibleItemPosition
                        }?.let {lastVisibleItemPosition ->
                            when (lastVisibleItemPosition) {
                                (recyclerView.adapter?.itemCount ?: 0) - 1 -> stateMachine.loadNext()
                                else -> null
                            }
                        }
                    }
                }
            )
        }
    }

    override fun onStart() {
        super.onStart()

        // A machine still in Start has loaded nothing, so the list for the current status is
        // requested. Any other state means the ViewModel already holds progress, so back() is
        // called instead.
        when (stateMachine.state) {
            is TpgDispatchOrderListStateMachine.State.Start -> stateMachine.refresh(dispatchStatus)
            else -> stateMachine.back()
        }
    }

    //endregion

    //region - Observer
    override fun onChanged(state: TpgDispatchOrderListStateMachine.State?) {
        // State changes that arrive while the fragment has no activity are ignored.
        activity ?: return

        this.popFragmentStack()

        // The spinner is cleared on every change, so only the Loading branch below shows it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            isRefreshing = false
        }

        when (state) {
            is TpgDispatchOrderListStateMachine.State.Start -> {
            }

            is TpgDispatchOrderListStateMachine.State.Loading -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
                    isRefreshing = true
                }
            }

            is TpgDispatchOrderListStateMachine.State.ShowingError -> {
                // The error's action calls retry on the state machine.
                this.showError(error = state.error) {
                    stateMachine.retry()
                }
            }

            is TpgDispatchOrderListStateMachine.State.Presenting -> {
                requireView().findViewById<LinearLayout>(R.id.placeholderView).apply {
                    // The placeholder appears only when the presented list is empty. The adapter
                    // is still given the empty array, so old rows are cleared.
                    visibility = if (state.items.isEmpty()) { View.VISIBLE } else { View.GONE }
                }
                listAdapter.setItems(state.items.toTypedArray())
            }

            is TpgDispatchOrderListStateMachine.State.ShowingDetail -> {
                // The action is generated for the menu fragment's destination, and the order id is
                // passed as a string argument.
                val direction =
                    TpgDispatchOrderListMenuFragmentDirections.actionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment(
                        state.item.id.toString()
                    )
                Navigation.findNavController(requireView()).navigate(direction)
            }

            is TpgDispatchOrderListStateMachine.State.Completed -> {
            }

            // The observer parameter is nullable, so null needs its own branch to keep the when
            // exhaustive.
            null -> {
            }
        }
    }
    //endregion
}
