/*
 * Shows a four-page onboarding pager, or skips straight to the main screen once a stored flag says
 * onboarding is done. The pages are views already in the activity's layout, and the adapter only
 * hands them to the pager. The Done button sets the flag and opens the main screen. Back steps one
 * page back before it leaves the screen.
 */
package com.torvatec.closer.onboarding

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.core.ResourceIds
import app.util.Prefs
import com.torvatec.closer.MainActivity
import com.richiehawtin.closer.R

class OnBoardingActivity : FragmentActivity() {

  private lateinit var mPager: ViewPager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Once onboarding is done, the start goes straight to the main screen.
    if (Prefs.getBoolean("pref_key_on_boarding", false)) {
      startActivity(MainActivity.createIntent(this, true))
      finish()
      return
    }
    setContentView(R.layout.activity_on_boarding)
    mPager = findViewById(R.id.pager)
    // With four pages and a limit of 4, no page ever falls outside the kept range, so the pager
    // never asks this adapter, which has no destroyItem, to remove one.
    mPager.offscreenPageLimit = 4

    mPager.adapter = OnBoardingAdapter()

    findViewById<Button>(ResourceIds.bt_done).setOnClickListener {

      // The flag is stored before navigating, so the next launch takes the early branch in
      // onCreate.
      Prefs.putBoolean("pref_key_on_boarding", true)
      val activity = this@OnBoardingActivity
      activity.startActivity(MainActivity.createIntent(activity, true))
    }
  }

  override fun onBackPressed() {
    // From page 0, Back leaves as usual; from page 2, it moves to page 1.
    if (mPager.currentItem == 0) {
      super.onBackPressed()
    } else {
      mPager.currentItem = mPager.currentItem - 1
    }
  }

  inner class OnBoardingAdapter : PagerAdapter() {
    /**
     * Nothing is inflated or added here; the page is found by id in the current layout. getCount
     * limits positions to 0..3, so the pager never reaches the else branch.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
      val resId = when (position) {
        0 -> R.id.page_one
        1 -> R.id.page_two
        2 -> R.id.page_three
        3 -> R.id.page_four
        else -> 0
      }
      return findViewById<View>(resId)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
      // The key returned from instantiateItem is the view itself, so a direct comparison matches a
      // page to its view.
      return view == `object`
    }

    override fun getCount(): Int {
      return 4
    }
  }
}
