/*
 * Hosts a pull-to-refresh list screen as the view side of NewCallRecordPresenter. User actions
 * (pull to refresh, tip tap, the menu item) go to the presenter, and the presenter can drive the
 * UI back through the public view methods. The presenter starts in onCreate and is destroyed in
 * onDestroy, and the refresh indicator goes up on each resume. A confirmation dialog runs a
 * caller-supplied block with a record when the user confirms.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import kotlinx.android.synthetic.main.activity_new_call_record.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.activity.BaseActivity3
import me.obvenia.obvenia.adapter.recycler.kt.NewCallRecordAdapter
import me.obvenia.obvenia.model.WildCatRecord
import me.obvenia.obvenia.presenter.kt.NewCallRecordPresenter
import me.obvenia.obvenia.widget.ActionDialog

class NewCallRecordActivity: BaseActivity3() {

    /**
     * Built on first access, which is presenter.start() in onCreate. NONE mode skips locking, so
     * access has to stay on one thread, as every use here does.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE)  {
        NewCallRecordPresenter(this)
    }

    /**
     * Keeps the last dialog shown so a visible one can be dismissed before a new one replaces it.
     */
    var reportDialog: ActionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_call_record)
        // The view methods read synthetic view properties, which resolve only after
        // setContentView, so the presenter is started after it.
        presenter.start()
    }



    fun setUpView(adapter: NewCallRecordAdapter){
        table_view_new_call_record_list.setAdapter(adapter)
        table_view_new_call_record_list.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.refresh()
            }
        })

        rl_tip_container.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.onTipClick()
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item id Menu.FIRST is the value onOptionsItemSelected matches to open the record.
        val menuItem = menu?.add(Menu.NONE, Menu.FIRST, 0, "战绩")
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var bln = true
        val itemId = item?.itemId
        if (itemId == Menu.FIRST){
            presenter.openRecord()
        }else {
            bln = super.onOptionsItemSelected(item)
        }
        return bln
    }


    fun startRefreshing(){
        // Posting defers the call to the view's message queue, so it runs after the view is
        // attached even on the first resume.
        table_view_new_call_record_list.post {
            table_view_new_call_record_list.setRefreshing(true)
        }
    }

    fun showEmptyView(){
        ll_new_call_record_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView(){
        ll_new_call_record_empty.visibility = View.GONE
    }

    fun hideRefreshing(){
        table_view_new_call_record_list.setRefreshing(false)
    }

    fun showTipContainer(){
        rl_tip_container.visibility = View.VISIBLE
    }

    fun setRecordTip(content:String?){
        // A null tip leaves the previous text in place.
        if (content == null){
           return
        }
        tv_new_call_record_tip.text = content
    }


    fun showReportDialog(record: WildCatRecord.ChatRecord?, block: (WildCatRecord.ChatRecord?) -> Unit){
        // A null isVisible counts as not visible, so nothing is dismissed then.
        if (reportDialog != null && reportDialog?.isVisible ?: false){
            reportDialog?.dismissDialog()
        }
        // The dialog is not cancelable, so only its two buttons close it.
        reportDialog = ActionDialog.builder().title(" 罪不至死吧？").cancelable(false).cancelText("容朕想想").confirmText("即刻行刑").build()
        reportDialog?.setOnClickListener(ReportDialogClickListener(block,record))

        supportFragmentManager.beginTransaction().add(reportDialog,"reportDialog").commit()

    }


    override fun onResume() {
        super.onResume()
        startRefreshing()
    }


    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }


    /**
     * A nested class, not an inner one, so it holds no activity reference, only the block and the
     * record. Confirm passes the record to the block; cancel does nothing.
     */
    class ReportDialogClickListener(val block: (WildCatRecord.ChatRecord?) ->Unit, val record: WildCatRecord.ChatRecord?): ActionDialog.ConfirmDialogListener{
        override fun onConfirm(triggerBySelf: Boolean) {
            block(record)
        }

        override fun onCancel(triggerBySelf: Boolean) {

        }
    }
}
