package app.core.sheet

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import app.core.ResourceIds
import app.util.findCachedViewById
import com.torvatec.closer.video.OfflineVideoActivity
import com.richiehawtin.closer.R

open class SlidingDrawerView : FrameLayout {

	// Log tag and offset clamping
	companion object {
		@JvmStatic private val TAG = SlidingDrawerView::class.java.simpleName

		/**
		 * Keeps offset.y within 0..height, where 0 is closed and the full view height is open.
		 */
		@JvmStatic private fun clampOffset(drawer: SlidingDrawerView) {
			val offset = drawer.offset
			if (offset.y < 0) {
				offset.y = 0f
			} else if (offset.y > drawer.maxVerticalOffset) {
				offset.y = drawer.maxVerticalOffset
			}
		}
	}

	private var state: DrawerState = DrawerState.CLOSED
	private var lastSettledState = state
	private var touchDownTime: Long = 0
	private var touchDownPoint = PointF()

	// The amount that the drawer is currently offset from its stable state and the manager to
	// deal with gestures
	private var edgeWidth = 0f
	private lateinit var offset: PointF
	private lateinit var scroller: OverScroller
	// Paint for the drawer background
	private lateinit var paint: Paint
	// Pixels to show when completely collapsed
	private var peekHeight = 0f
	// Gesture detector used to initiate and smooth out animations
	private lateinit var flingDetector: GestureDetector
	// The touch mode state machine
	enum class DrawerState { CLOSED, DRAGGING, SETTLING_OPEN, SETTLING_CLOSED, OPEN }

	// Listener told about state changes
	private var drawerListener: DrawerListener? = null

	/**
	 * Interface to report drawer state changes to whoever is listening
	 */
	interface DrawerListener {
		fun onSlide(drawerView: SlidingDrawerView, percent: Float)
		fun onOpened(drawerView: SlidingDrawerView)
	}

	private val maxVerticalOffset: Float
		get() = height.toFloat()

	constructor(context: Context) : super(context) {
		// We initialize the drawer painter
		paint = Paint().apply {
			color = ContextCompat.getColor(context, R.color.tracklist_background)
			isAntiAlias = true
			style = Paint.Style.FILL_AND_STROKE
		}

		// We initialize the scroller with an overshoot interpolator
		scroller = OverScroller(context, OvershootInterpolator()).apply {
			// OverScroller friction only affects fling(); the startScroll calls in this class are
			// unaffected.
			setFriction(ViewConfiguration.getScrollFriction() / 10)
		}

		// Finally initialize starting point back to zero
		offset = PointF()
		touchDownPoint = PointF()

		// Finally initialize our attributes
		initialize()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		// We initialize the drawer painter
		paint = Paint().apply {
			color = ContextCompat.getColor(context, R.color.tracklist_background)
			isAntiAlias = true
			style = Paint.Style.FILL_AND_STROKE
		}

		// We initialize the scroller with an overshoot interpolator
		scroller = OverScroller(context, OvershootInterpolator()).apply {
			setFriction(ViewConfiguration.getScrollFriction() / 10)
		}

		// Finally initialize starting point back to zero
		offset = PointF()
		touchDownPoint = PointF()

		// Finally initialize our attributes
		initialize()
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		// We initialize the drawer painter
		paint = Paint().apply {
			color = ContextCompat.getColor(context, R.color.tracklist_background)
			isAntiAlias = true
			style = Paint.Style.FILL_AND_STROKE
		}

		// We initialize the scroller with an overshoot interpolator
		scroller = OverScroller(context, OvershootInterpolator()).apply {
			setFriction(ViewConfiguration.getScrollFriction() / 10)
		}

		// Finally initialize starting point back to zero
		offset = PointF()
		touchDownPoint = PointF()

		// Finally initialize our attributes
		initialize()
	}

	@TargetApi(21)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
		// We initialize the drawer painter
		paint = Paint().apply {
			color = ContextCompat.getColor(context, R.color.tracklist_background)
			isAntiAlias = true
			style = Paint.Style.FILL_AND_STROKE
		}

		// We initialize the scroller with an overshoot interpolator
		scroller = OverScroller(context, OvershootInterpolator()).apply {
			setFriction(ViewConfiguration.getScrollFriction() / 10)
		}

		// Finally initialize starting point back to zero
		offset = PointF()
		touchDownPoint = PointF()

		// Finally initialize our attributes
		initialize()
	}

	private fun setState(newState: DrawerState): Unit {
		// Only CLOSED and OPEN are recorded here, so a tap during dragging or settling still
		// toggles from the last resting position.
		if (newState == DrawerState.CLOSED || newState == DrawerState.OPEN) {
			lastSettledState = newState
		}

		this.state = newState

		// Hide the player controls while the drawer is open or opening
		drawerListener?.run {
			(this as OfflineVideoActivity.DrawerVisibilityListener).run {
				val visibility = if (newState == DrawerState.OPEN || newState == DrawerState.SETTLING_OPEN) View.INVISIBLE else View.VISIBLE
				with(this.activity.findCachedViewById(ResourceIds.toolbar_container) as FrameLayout) {
					setVisibility(visibility)
				}
				with(this.activity.findCachedViewById(ResourceIds.scrubber_container)) {
					setVisibility(visibility)
				}
			}
		}
	}

	fun isInDragZone(x: Float, y: Float): Boolean {
		// The drag zone is a strip of peekHeight above the drawer's bottom edge, right of edgeWidth
		val height = Math.max(offset.y, peekHeight)
		val top = height - peekHeight
		val bottom = height
		val result = y > top && y < bottom && x > edgeWidth
		return result
	}

	fun initialize(): Unit {
		// We grab the theme actionBarSize
		val tv = TypedValue()
		val context = context
		if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			edgeWidth = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics).toFloat()
			// With a 56 dp action bar at density 3, edgeWidth is 168 px and peekHeight 252 px.
			peekHeight = edgeWidth * 1.5f
		} else {
			// peekHeight stays 0 here, so while closed the drag zone has no height and no drag can
			// start.
			edgeWidth = 100f
		}

		// We initialize our gesture detector to handle flings and drags
		flingDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
			override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
				// First we forcefully kill any scrolling
				scroller.forceFinished(true)
				// Despite its name, diffX holds upward travel: an upward swipe over 120 px at more
				// than 200 px/s closes, and a downward one opens.
				val diffX = e1.y - e2.y
				val diffY = e2.y - e1.y
				val SWIPE_THRESHOLD = 120
				val SWIPE_VELOCITY_THRESHOLD = 200
				return if (diffX > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					animateClosed()
					true
				} else if (diffY > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					animateOpen()
					true
				} else {
					false
				}
			}

			override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
				// First we forcefully kill any scrolling
				scroller.forceFinished(true)

				// Distances are truncated to whole pixels; they are previous minus current
				// position, so subtracting moves the offset with the finger.
				offset.x -= distanceX.toInt().toFloat()
				offset.y -= distanceY.toInt().toFloat()

				// Finally we clamp the offset
				clampOffset(this@SlidingDrawerView)
				invalidate()
				return super.onScroll(e1, e2, distanceX, distanceY)
			}
		})
	}

	override fun dispatchDraw(canvas: Canvas): Unit {
		// First we see if the scroller is still animating
		val inScroll = scroller.computeScrollOffset()
		state.run {
			if (inScroll) {
				offset.x = scroller.currX.toFloat()
				offset.y = scroller.currY.toFloat()
				// Keeps redrawing about once per 60 Hz frame until computeScrollOffset reports the
				// scroll finished.
				postInvalidateDelayed(16)
			} else {
				// The close only completes once offset.x is back at 0; otherwise the close
				// animation is restarted from the current offset.
				if (state == DrawerState.SETTLING_CLOSED) {
					if (offset.x != 0f) {
						// Not closed yet. Keep animating.
						Log.w(TAG, "Fling not correctly closed. Closing!")
						animateClosed()
					} else {
						Log.w(TAG, "Fling closed complete!")
						getChildAt(0)?.run { visibility = View.GONE }
						setState(DrawerState.CLOSED)
						invalidate()
					}
				} else if (state == DrawerState.SETTLING_OPEN) {
					Log.w(TAG, "Fling open complete!")
					setState(DrawerState.OPEN)
					getChildAt(0)?.run {
						animate().alpha(1f)
						visibility = View.VISIBLE
					}
					invalidate()
				}
			}
		}

		// Nothing is drawn while CLOSED, children included; otherwise at least the peekHeight
		// strip is drawn, even when offset.y is 0.
		if (getState() != DrawerState.CLOSED) {
			val height = Math.max(offset.y, peekHeight)
			drawBackground(canvas, height)
			super.dispatchDraw(canvas)
			drawOverlay(canvas, height)
		}
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		val action = event.actionMasked
		// A drag only starts from a down inside the drag zone; from OPEN or CLOSED the touch time
		// and point are recorded for tap detection.
		if (action == MotionEvent.ACTION_DOWN && isInDragZone(event.x, event.y)) {
			when (state) {
				DrawerState.SETTLING_CLOSED,
				DrawerState.SETTLING_OPEN -> scroller.forceFinished(true)
				DrawerState.OPEN,
				DrawerState.CLOSED -> {
					this.touchDownTime = System.currentTimeMillis()
					this.touchDownPoint = PointF(event.x, event.y)
				}
				else -> {
					// nop
				}
			}

			if (state == DrawerState.OPEN) {
				getChildAt(0)?.run { animate()?.apply { alpha(0f) } }
			}

			setState(DrawerState.DRAGGING)
			invalidate()
			// Start feeding the gesture detector for this drag
			flingDetector.onTouchEvent(event)
			return true
		} else if (action == MotionEvent.ACTION_MOVE && state == DrawerState.DRAGGING) {
			invalidate()
			flingDetector.onTouchEvent(event)
		} else if ((action == MotionEvent.ACTION_UP && state == DrawerState.DRAGGING) || action == MotionEvent.ACTION_CANCEL) {
			// First we see if it was a tap
			if (System.currentTimeMillis() - touchDownTime < 250 &&
			   Math.abs(touchDownPoint.x - event.x) < 10 &&
			   Math.abs(touchDownPoint.y - event.y) < 10)
			{
				if (lastSettledState == DrawerState.CLOSED) {
					animateOpen()
				} else {
					animateClosed()
				}

				return state == DrawerState.OPEN || super.onTouchEvent(event)
			}

			val desiredY: Float
			// Past half the height it settles open, otherwise closed; startScroll uses the
			// scroller's default duration here, not 400 ms.
			if (offset.y > height / 2f) {
				Log.i(TAG, "Drag released! Down from ${offset.x}, ${offset.y} to 0, $maxVerticalOffset")
				// The field is assigned directly, so the listener is not told and lastSettledState
				// is kept until dispatchDraw calls setState once the scroll finishes.
				state = DrawerState.SETTLING_OPEN
				desiredY = maxVerticalOffset
			} else {
				Log.i(TAG, "Drag released! Up from ${offset.x}, ${offset.y} to 0, 0")
				state = DrawerState.SETTLING_CLOSED
				desiredY = 0f
			}
			val dy = desiredY - offset.y
			val dx = -offset.x
			Log.i(TAG, "Scroll dx = $dx, dy = $dy")
			scroller.forceFinished(true)
			scroller.startScroll(offset.x.toInt(), offset.y.toInt(), dx.toInt(), dy.toInt())
			invalidate()
			flingDetector.onTouchEvent(event)
		} else if (state == DrawerState.DRAGGING) {
			flingDetector.onTouchEvent(event)
		}
		// While OPEN every event is consumed, so touches never reach views behind the drawer.
		return state == DrawerState.OPEN || super.onTouchEvent(event)
	}

	fun getState(): DrawerState {
		return state
	}

	fun setDrawerListener(listener: DrawerListener): Unit {
		this.drawerListener = listener
	}

	/**
	 * Animate drawer closed from any gesture
	 */
	fun animateClosed(): Unit {
		// The child fades out before the close scroll; dispatchDraw sets it GONE once closed.
		getChildAt(0)?.run { animate()?.apply { alpha(0f) } }
		scroller.forceFinished(true)
		Log.i(TAG, "Up from ${offset.x}, ${offset.y} to 0, 0")
		state = DrawerState.SETTLING_CLOSED
		val dx = -offset.x
		val dy = 0 - offset.y
		Log.i(TAG, "Scroll dx = $dx, dy = $dy")
		scroller.startScroll(offset.x.toInt(), offset.y.toInt(), dx.toInt(), dy.toInt(), 400)
		invalidate()
	}

	/**
	 * Animate to open drawer
	 */
	fun animateOpen(): Unit {
		scroller.forceFinished(true)
		Log.i(TAG, "Down from ${offset.x}, ${offset.y} to 0, $maxVerticalOffset")
		state = DrawerState.SETTLING_OPEN
		val dx = -offset.x
		val dy = maxVerticalOffset - offset.y
		Log.i(TAG, "Scroll dx = $dx, dy = $dy")
		scroller.startScroll(offset.x.toInt(), offset.y.toInt(), dx.toInt(), dy.toInt(), 400)
		invalidate()
	}

	/**
	 * Override to draw an overlay above the drawer's children
	 */
	open fun drawOverlay(canvas: Canvas, drawHeight: Float): Unit {}

	/**
	 * Override to draw a background to the drawer
	 */
	open fun drawBackground(canvas: Canvas, drawHeight: Float): Unit {
		when (state) {
			DrawerState.SETTLING_CLOSED,
			DrawerState.SETTLING_OPEN,
			DrawerState.DRAGGING,
			DrawerState.CLOSED ->
				canvas.drawRect(0f, 0f, canvas.width.toFloat(), drawHeight, paint)
			// When open the background fills the whole canvas; in other states it stops at
			// drawHeight.
			DrawerState.OPEN ->
				canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
		}
	}
}
