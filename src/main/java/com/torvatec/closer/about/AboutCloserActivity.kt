package com.torvatec.closer.about

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import app.core.sheet.BaseToolbarActivity
import com.richiehawtin.closer.R
import compat.core.tasks.TaskStackHelper
import kotlinx.android.synthetic.main.activity_about_close.*
import support.app.nav.util.ParentIntentHelper

class AboutCloserActivity
    : BaseToolbarActivity()
{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_close)
        setupToolbar(true)
        bt_t_mobile.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(getString(R.string.about_url_2))
                i.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                this@AboutCloserActivity.startActivity(i)
            }
        })
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Throws if no parent activity is declared for this screen.
                val upIntent = ParentIntentHelper.getParentActivityIntent(this)!!
                // When the parent is not in this task, a fresh back stack is built with it;
                // otherwise the existing parent is brought forward and the activities above it are
                // cleared.
                if (ParentIntentHelper.shouldUpRecreateTask(this, upIntent)) {
                    val taskStackBuilder = TaskStackHelper(this)
                    taskStackBuilder.addIntent(upIntent)
                    taskStackBuilder.start()
                } else {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Below API 16 nothing navigates, yet the event still counts as handled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) navigateUpTo(upIntent)
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
