/*
 * Shows the about-closer screen, whose single button opens the about_url_2 address. Toolbar home
 * performs Up navigation to the parent activity declared for this one, rebuilding the back stack
 * when needed.
 */
package com.torvatec.closer.about

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import app.core.sheet.BaseToolbarActivity
import com.richiehawtin.closer.R
import kotlinx.android.synthetic.main.activity_about_close.*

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
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on this
                // activity's back stack.
                i.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                this@AboutCloserActivity.startActivity(i)
            }
        })
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The !! makes a missing parent activity declaration throw here instead of
                // navigating.
                val upIntent = NavUtils.getParentActivityIntent(this)!!
                // When this screen was opened inside another task, Up builds a fresh back stack
                // that starts at the parent. Otherwise it returns to the existing parent and
                // clears the activities above it.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    val taskStackBuilder = TaskStackBuilder.create(this)
                    taskStackBuilder.addNextIntent(upIntent)
                    taskStackBuilder.startActivities()
                } else {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // navigateUpTo exists only from API 16 on. Below that, the home tap is
                    // consumed without navigating.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) navigateUpTo(upIntent)
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
