/*
 * Shows an about screen with a splash view that can be opened and closed, a partner text whose
 * underlined runs open a fixed URL, and a set of store and social buttons that each open the URL
 * held in their view tag. A single ClickListener class handles all three roles and picks its
 * action from a mode number. Every URL goes through openUrl as an ACTION_VIEW intent. The toolbar
 * home button and the back key both go through onBackPressed, which closes the splash before
 * leaving the screen.
 */
package com.torvatec.closer.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import app.core.sheet.BaseToolbarActivity
import com.richiehawtin.closer.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setupToolbar(true)

        // bt_telekom shows the splash, tapping the splash hides it again
        ClickListener(0, this).let {
            bt_telekom.setOnClickListener(it)
            telekom_splash.setOnClickListener(ClickListener(1, this))
        }

        //  make inner hyperlinks clickable
        val html = Html.fromHtml( getString(R.string.about_partner_body) )
        // Html.fromHtml returns a Spanned, and copying it into a SpannableStringBuilder makes it
        // mutable so new spans can be attached.
        val sspannable = SpannableStringBuilder(html)
        // Underlined runs mark the links. Each one gets a ClickableSpan with the same start, end
        // and flags, so the text keeps its underline and also becomes a tap target.
        val spans = sspannable.getSpans(0, html.lastIndex, UnderlineSpan::class.java)
        for (span in spans) {
            val start = sspannable.getSpanStart(span)
            val end = sspannable.getSpanEnd(span)
            val flags = sspannable.getSpanFlags(span)
            val myActivityReference = this
            val clickable = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Every link opens the same about_url_2 address, whatever its text says.
                    myActivityReference.openUrl(getString(R.string.about_url_2))
                }
            }
            sspannable.setSpan(clickable, start, end, flags)
        }
        tv_body_2.text = sspannable
        tv_body_2.linksClickable = true
        // LinkMovementMethod sends taps to ClickableSpan.onClick. Without it the spans are drawn
        // but do nothing.
        tv_body_2.movementMethod = LinkMovementMethod.getInstance()

        // each store / social button opens the URL stored in its tag
        ClickListener(2, this).let{
            bt_amazonmusic.setOnClickListener ( it )
            bt_applemusic.setOnClickListener ( it )
            bt_bandcamp.setOnClickListener ( it )
            bt_beatport.setOnClickListener ( it )
            bt_deezer.setOnClickListener ( it )
            bt_facebook.setOnClickListener ( it )
            bt_instagram.setOnClickListener ( it )
            bt_itunes.setOnClickListener ( it )
            bt_pandora.setOnClickListener ( it )
            bt_soundcloud.setOnClickListener ( it )
            bt_spotify.setOnClickListener ( it )
            bt_tidal.setOnClickListener ( it )
            bt_twitter.setOnClickListener ( it )
            bt_youtubemusic.setOnClickListener ( it )
        }
    }

    fun openUrl(url:String){
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        this.startActivity(i)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home goes through onBackPressed so that an open splash is closed instead of the
                // screen being left.
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val isSwitch = telekom_splash
        // Back first hides a visible splash, and only a second press leaves the activity.
        return if ( isSwitch.visibility == View.VISIBLE ) {
            isSwitch.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    // Mode 0 shows telekom_splash, mode 1 hides it, and mode 2 opens the clicked view's tag as a
    // URL. Any other mode throws when clicked.
    class ClickListener(
            val mode:Int,
            val target: AboutActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            when( mode ){
                0 -> target.telekom_splash.visibility = View.VISIBLE
                1 -> target.telekom_splash.visibility = View.GONE
                // Mode 2 relies on each button having its URL stored as its tag in the layout, and
                // toString turns that tag into the address that is opened.
                2 -> target.openUrl( v!!.tag.toString() )
                else -> throw NullPointerException()
            }
        }
    }

}
