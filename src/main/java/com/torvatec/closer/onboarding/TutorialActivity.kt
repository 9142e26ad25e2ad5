/*
 * Shows a fixed tutorial layout under a toolbar, where the toolbar's home button acts like Back.
 */
package com.torvatec.closer.onboarding

import android.os.Bundle
import android.view.MenuItem
import app.core.sheet.BaseToolbarActivity
import com.richiehawtin.closer.R

class TutorialActivity : BaseToolbarActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tutorial)
    setupToolbar(true)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        // Returning true marks the home item as handled, so the base class does not handle it
        // again.
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
}
