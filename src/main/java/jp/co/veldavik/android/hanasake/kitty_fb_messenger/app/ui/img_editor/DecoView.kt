/*
 * DecoView is a FrameLayout where the user places stamp images over a background image, moves,
 * scales and rotates them with touch gestures, and exports a composite bitmap. Each StampView owns
 * a StampState holding a normalized location, a scale and an angle; every change to these notifies
 * the state's observers, which apply it to the view. The overlay outline and the two control
 * buttons follow whichever stamp is active. onTouchEvent picks the touched stamp on each down
 * event and then feeds every event to the general, rotate and scale detectors. Export reloads the
 * background through the ImageLoader, and buildDecoImage draws the background and then each stamp,
 * loaded one after another, onto a fixed-size canvas.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Image
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.MathEx
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.RotateGestureDetector
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.x
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.y
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.toBounds
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.EasyLayoutKit
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.bringOneLevelUp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.children
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.dp2px
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.boundsF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.center
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.rectF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.scaledRectF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.sizeF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.pointInside
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.sendOneLevelDown

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

import rx.android.schedulers.AndroidSchedulers

class DecoView : FrameLayout {

    /**
     * Stamp sizes are measured in these export units as well: StampState converts them to
     * on-screen pixels by the ratio of container size to this size.
     */
    companion object {
        /**
         * 書き出し画像のサイズ.
         */
        val imageSize: Size<Int> = Size(1000, 1000)
    }

    /**
     * Callback-based loader shared by the background export and every StampView; load may deliver
     * null, and StampView then shows no image.
     */
    interface ImageLoader {
        fun load(ctx: Context, imageUri: Uri?, completion: (Bitmap?) -> Unit)
        fun invalidate(ctx: Context, imageUri: Uri?)
    }

    /**
     * useSize hands over the stamp's size in export-image units through a callback; addStamp
     * builds the stamp view only inside that callback.
     */
    interface Stamp {
        val imageUri: Uri?
        fun useSize(ctx: Context, f: (Size<Float>) -> Unit)
        val imageScale: Float
    }

    /**
     * Geometry of one placed stamp: location is normalized to -1..1 on each axis with (0, 0) at
     * the container centre, scale multiplies baseSize, and angle is in radians.
     */
    class StampState(
            val stamp: Stamp,
            stampSize: Size<Float>,
            private val containerSize: Size<Float>
    ) {

        /**
         * StampView's init sets both handlers to move its own view up or down one level among its
         * siblings; while they are unset, the two calls below do nothing.
         */
        var shouldBringOneLevelUpHandler: (() -> Unit)? = null
        var shouldSendOneLevelDownHandler: (() -> Unit)? = null

        fun bringOneLevelUp() { shouldBringOneLevelUpHandler?.invoke() }
        fun sendOneLevelDown() { shouldSendOneLevelDownHandler?.invoke() }

        /**
         * Changing location or scale recomputes frame and animationFrame before notifying; angle
         * only notifies, because the frames hold unrotated rectangles.
         */
        var location: PointF = PointF(0f, 0f)
            set(value) { field = value; updateFrame() }
        var scale: Float = 1f
            set(value) { field = value; updateFrame() }
        /**
         * Kotlin's % keeps the sign of the dividend, so 7 rad becomes about 0.717 while -1 rad
         * stays -1.
         */
        var angle: Float = 0f
            set(value) { field = value % (2 * PI).toFloat(); notifyUpdate() }

        /**
         * Example: a 200x100 stamp in a 500x500 container with a 1000x1000 export size gives a
         * baseSize of 100x50 pixels.
         */
        val baseSize: Size<Float> = Size(
                containerSize.width * stampSize.width / DecoView.imageSize.width,
                containerSize.height * stampSize.height / DecoView.imageSize.height
        )
        /**
         * Top-left corner and size in container pixels, placed so that its centre sits at
         * location; updateFrame rewrites it in place.
         */
        val frame: RectF = baseSize.toBounds()

        /**
         * Called after every change, in the order they were added; StampView adds its own observer
         * first, and ActiveStampFrameView adds one each time it activates this stamp.
         */
        var stateObservers: MutableList<(StampState) -> Unit> = arrayListOf()

        /**
         * Offset in normalized units that is added only to animationFrame and never to frame;
         * setStampScale adds each size change to it.
         */
        var _locationGapByRotation: PointF = PointF(0f, 0f)
            set(value) { field = value; updateFrame() }

        /**
         * Example: a 500 px wide container, location.x 0.5 and a frame 100 px wide give (0.5 + 1)
         * / 2 * 500 = 375 for the centre, so the left edge is 325.
         */
        private fun updateFrame() {
            frame.size = Size(baseSize.width * scale, baseSize.height * scale)

            animationFrame.size = frame.size

            // Normalized location (-1..1) to the position in the container
            val calcLocation = { value: Float, length: Float -> (value + 1) / 2 * length }

            val calcX = { x: Float -> calcLocation(x, containerSize.width) - frame.size.width / 2 }
            val calcY = { y: Float -> calcLocation(y, containerSize.height) - frame.size.height / 2 }

            frame.x = calcX(location.x)
            frame.y = calcY(location.y)

            // The same mapping with the gap added, so animationFrame can differ from frame by the
            // accumulated offset while keeping the same size.
            animationFrame.x = calcX(location.x + _locationGapByRotation.x)
            animationFrame.y = calcY(location.y + _locationGapByRotation.y)

            notifyUpdate()
        }

        /**
         * Used for animation when changing state
         */
        val animationFrame: RectF = RectF(frame)

        /**
         * This block must stay below the animationFrame declaration: initializers and init blocks
         * run in source order, and updateFrame writes to animationFrame. stateObservers is still
         * empty here, so the first notification reaches nobody.
         */
        init {
            updateFrame()
        }

        private fun notifyUpdate() {
            stateObservers.forEach { it(this) }
        }

        override fun toString(): String {
            return "<location: $location, scale: $scale, angle: $angle, frame: $frame, baseSize: $baseSize, imageUri: ${stamp.imageUri}, stamp: $stamp>"
        }
    }

    /**
     * The view's layout size is taken from the state's frame once, at construction, when scale is
     * still 1; later geometry is applied through the state observer.
     */
    internal class StampView(ctx: Context, private val stamp: Stamp, stampSize: Size<Float>, containerSize: Size<Float>) : FrameLayout(ctx), HitTestable {

        val state = StampState(stamp, stampSize, containerSize)

        /**
         * Assigning a loader immediately reloads the image, which is how stamps receive an image
         * after construction.
         */
        var imageLoader: ImageLoader? = null
            set(value) { field = value; reloadImage() }

        /**
         * Fades the translucent backdrop behind the image in or out over 200 ms. A hardware layer
         * is used only for the duration of the fade and is dropped in the end action.
         */
        var isActiveStamp = false
            set(value) {
                field = value

                val animDuration = 200L

                if (isActiveStamp) {
                    stampImageFrameView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    stampImageFrameView.animate()
                            .setDuration(animDuration)
                            .alpha(1f)
                            .withEndAction { stampImageFrameView.setLayerType(View.LAYER_TYPE_NONE, null) }
                            .start()
                } else {
                    stampImageFrameView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    stampImageFrameView.animate()
                            .setDuration(animDuration)
                            .alpha(0f)
                            .withEndAction { stampImageFrameView.setLayerType(View.LAYER_TYPE_NONE, null) }
                            .start()
                }
            }

        interface StateAppliedObserver {
            fun onStampStateApplied(view: StampView)
        }
        /**
         * StampControlButton adds itself here when it activates for this stamp and removes itself
         * when it deactivates.
         */
        var stateAppliedObservers: MutableList<StateAppliedObserver> = arrayListOf()

        private val stampImageView: ImageView
        private val stampImageFrameView: View

        /**
         * Keeps the pivot at the view centre on every layout pass, so scale and rotation act
         * around the middle of the stamp. The listener is never removed.
         */
        init {
            viewTreeObserver.addOnGlobalLayoutListener {
                pivotX = width.toFloat() / 2
                pivotY = height.toFloat() / 2
            }


            // Apply the state to this view, once it has been laid out, and notify the observers
            // when done
            state.stateObservers.add(StampViewStateObserver(this))
            state.shouldBringOneLevelUpHandler = { this.bringOneLevelUp() }
            state.shouldSendOneLevelDownHandler = { this.sendOneLevelDown() }

            val setSizeLayoutParams = { view: View, size: Size<Float> ->
                view.layoutParams = FrameLayout.LayoutParams(size.width.toInt(), size.height.toInt())
            }
            // The float frame size is truncated to whole pixels for the layout params.
            setSizeLayoutParams(this, state.frame.size)

            // The backdrop starts at alpha 0 because isActiveStamp is still false here and its
            // setter has not run. It is added before the image, so it sits behind it.
            stampImageFrameView = View(context)
            stampImageFrameView.alpha = if (isActiveStamp) 1f else 0f
            stampImageFrameView.layoutParams = EasyLayoutKit.Params.matchesParent
            stampImageFrameView.setBackgroundColor(0x33000000)
            addView(stampImageFrameView)

            stampImageView = ImageView(context)
            stampImageView.layoutParams = EasyLayoutKit.Params.matchesParent
            addView(stampImageView)

            // imageLoader is still null during init, so this call loads nothing; the image arrives
            // once a loader is assigned.
            reloadImage()
        }

        fun reloadImage() {
            imageLoader?.load(context, stamp.imageUri) { image ->
                stampImageView.setImageBitmap(image)
            }
        }

        /**
         * Returns true if any pointer of the event hits the stamp. An active stamp accepts its
         * whole rectangle, while an inactive one needs a pixel test on its bitmap. A stamp with no
         * bitmap, or at alpha 0 (such as at the start of its fade-in), never hits.
         */
        override fun hitTest(event: MotionEvent): Boolean {
            val test = { i: Int ->
                val x = event.getX(i)
                val y = event.getY(i)

                if (!pointInside(x, y)) {
                    false
                } else {
                    if (isActiveStamp) {
                        true
                    } else {
                        val image = (stampImageView.drawable as? BitmapDrawable)?.bitmap
                        if (image != null) {
                            // Only opaque pixels of the stamp image count as a hit
                            pointInside(x, y, StampHitTest(image))
                        } else {
                            false
                        }
                    }
                }
            }

            return if (alpha > 0) {
                (0 until event.pointerCount).any(test)
            } else {
                false
            }
        }
    }

    /**
     * Snapshot taken at touch-down: the pinch listener multiplies beganScale by the detector's
     * scaleFactor rather than reading the live scale.
     */
    internal class StampGestureBeganState(val target: StampView) {
        val beganScale = target.state.scale
        val beganAngle = target.state.angle
    }

    /**
     * Hit test against the plain bounds of every child; unlike StampView, it does not look at
     * pixels.
     */
    internal class StampContainerView(ctx: Context): FrameLayout(ctx), HitTestable {

        init {
            setBackgroundColor(Color.TRANSPARENT)
        }

        override fun hitTest(event: MotionEvent) : Boolean {
            val test = { i: Int ->
                val x = event.getX(i)
                val y = event.getY(i)

                children
                        .any { it.pointInside(x, y) }
            }

            return (0 until event.pointerCount).any(test)
        }
    }

    /**
     * White outline overlay that tracks the active stamp's position, scale and rotation. It starts
     * invisible and is faded in and out.
     */
    internal class ActiveStampFrameView(ctx: Context) : FrameLayout(ctx) {
        private val stampImageFrameView: StampImageFrameView

        init {
            alpha = 0f

            stampImageFrameView = StampImageFrameView(ctx)
            stampImageFrameView.layoutParams = EasyLayoutKit.Params.matchesParent
            addView(stampImageFrameView)
        }

        /**
         * The overlay takes the target's laid-out width and height, so if the target still
         * measures 0x0 it waits for one layout pass. The listener removes itself so that it runs
         * only once.
         */
        private fun activate(target: DecoView.StampView) {
            val startActivateAnimation = {
                layoutParams = FrameLayout.LayoutParams(target.width, target.height)
                target.state.stateObservers.add { state ->
                    if (stampView == target) {
                        // Observers added on earlier activations stay attached, so this check lets
                        // only the stamp currently assigned move the overlay.
                        updateState(state)
                    }
                }
                updateState(target.state)

                setLayerType(View.LAYER_TYPE_HARDWARE, null)

                animate()
                        .setDuration(200)
                        .alpha(1f)
                        .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
            }

            // Add OnGlobalLayoutListener before calling updateState at first time if layout is not yet done
            if (target.size == Size(0, 0)) {
                target.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                startActivateAnimation()
                            }
                        }
                )
            } else {
                startActivateAnimation()
            }
        }

        /**
         * Only fades out; the position and the observer stay as they were.
         */
        private fun deactivate() {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            animate()
                    .setDuration(200)
                    .alpha(0f)
                    .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
        }

        /**
         * Assigning a stamp activates the overlay for it, and assigning null fades the overlay
         * out.
         */
        var stampView: StampView? = null
            set(value) {
                field = value

                if (value != null) {
                    activate(value)
                } else {
                    deactivate()
                }
            }

        /**
         * A zero-duration animation that jumps to animationFrame's position with the stamp's scale
         * and rotation. The angle is converted from radians to degrees for View.rotation.
         */
        internal fun updateState(state: StampState) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            animate()
                    .x(state.animationFrame.x)
                    .y(state.animationFrame.y)
                    .scaleX(state.scale)
                    .scaleY(state.scale)
                    .rotation(MathEx.toDegreesF(state.angle))
                    .setDuration(0)
                    .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
        }
    }

    /**
     * Draws a 1 dp white rectangle along its own bounds, with square corners and no anti-aliasing.
     * This view keeps a hardware layer for its whole life.
     */
    internal class StampImageFrameView(ctx: Context) : View(ctx) {

        init {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        val strokePaint: Paint by lazy {
            Paint().apply {
                strokeWidth = 1f.dp2px(context).toFloat()
                style = Paint.Style.STROKE
                color = Color.WHITE
                strokeCap = Paint.Cap.SQUARE
                strokeJoin = Paint.Join.MITER
                isAntiAlias = false
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            canvas.drawColor(Color.TRANSPARENT)
            canvas.drawRect(boundsF, strokePaint)
        }
    }

    /**
     * A round control shown at anchorPoint, a fraction of the active stamp's scaled rectangle: (1,
     * 0) is the top-right corner. It repositions and rotates each time the stamp's state is
     * applied.
     */
    internal class StampControlButton(ctx: Context, imageResId: Int, val anchorPoint: PointF) : ImageButton(ctx), StampView.StateAppliedObserver, HitTestable {

        private val radius = 15f.dp2px(ctx)
        private val padding = 15f.dp2px(ctx)
        /**
         * With 15 dp radius and 15 dp padding, the button is a 60 dp square centred on the anchor.
         */
        private val edgeSize = (radius + padding) * 2

        init {
            alpha = 0f
            background = null
            setImageResource(imageResId)
            setPadding(padding, padding, padding, padding)
            layoutParams = FrameLayout.LayoutParams(edgeSize, edgeSize).apply {
                gravity = Gravity.TOP or Gravity.LEFT
            }
        }

        /**
         * Positions the button before subscribing, so it appears in place, and then fades it in.
         */
        private fun activate(stampView: StampView) {

            updateStampViewState(stampView)
            stampView.stateAppliedObservers.add(this)

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            animate()
                    .setDuration(200)
                    .alpha(1f)
                    .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
        }

        /**
         * Unsubscribes from the stamp it was following and fades out; the old stamp is passed in
         * because the setter clears the field afterwards.
         */
        private fun deactivate(stampView: StampView?) {

            stampView?.stateAppliedObservers?.remove(this)

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            animate()
                    .setDuration(200)
                    .alpha(0f)
                    .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
        }

        /**
         * A non-null value replaces the field without unsubscribing from the previous stamp;
         * onStampStateApplied ignores any stamp other than the current one.
         */
        var stampView: StampView? = null
            set(value) {
                if (value != null) {
                    field = value
                    activate(value)
                } else {
                    deactivate(field)
                    field = null
                }
            }

        /**
         * Example: scaled rect at (100, 200) sized 200x100, anchor (1, 0), edgeSize 60 gives x =
         * 170, y = -30 and a position of (270, 170). The pivot becomes (-70, 80), the stamp centre
         * seen from the button, so the rotation swings the button around the stamp's centre.
         */
        private fun updateStampViewState(stampView: StampView) {
            val scale = stampView.scaledRectF

            val x = scale.width() * anchorPoint.x - edgeSize / 2f
            val y = scale.height() * anchorPoint.y - edgeSize / 2f

            // A NaN offset or position skips the update and leaves the button where it was.
            if (x.isNaN() || y.isNaN()) {
                return
            }

            val nextX = scale.x + x
            val nextY = scale.y + y

            if (nextX.isNaN() || nextY.isNaN()) {
                return
            }

            pivotX = scale.width() / 2 - x
            pivotY = scale.height() / 2 - y

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            animate()
                    .x(nextX)
                    .y(nextY)
                    .rotation(MathEx.toDegreesF(stampView.state.angle))
                    .setDuration(0)
                    .withEndAction { setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
        }

        /**
         * Called by any StampView the button is registered with; ignored once the button has been
         * cleared or when the view is not its current stamp.
         */
        override fun onStampStateApplied(view: StampView) {
            if (stampView == null) {
                return
            }

            if (view == this.stampView) {
                updateStampViewState(view)
            }
        }

        /**
         * Only a single-pointer event on a visible button counts; the test compares event.x and
         * event.y with rectF.
         */
        override fun hitTest(event: MotionEvent): Boolean {
            if (event.pointerCount != 1 || alpha <= 0) {
                return false
            }

            val x = event.x
            val y = event.y

            return rectF.contains(x, y)
        }
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Children are added in setupStampViews in this stacking order, bottom to top: background,
     * transparent layer, stamp container, outline overlay, edit button, delete button.
     */
    private val backgroundView: ImageView = ImageView(context)

    internal val stampContainerView: StampContainerView = StampContainerView(context)

    private val activeStampFrameView: ActiveStampFrameView = ActiveStampFrameView(context)
    /**
     * Lazy, so the touch listener refers to stampEditButtonGestureDetector, which is declared
     * below the init block. It sits on the bottom-left corner, where the drag's angle starts at 0.
     */
    internal val stampEditButton: StampControlButton by lazy { StampEditButtonInitializer(this)() }
    /**
     * Anchored at the stamp's top-right corner.
     */
    internal val stampDeleteButton: StampControlButton =
        StampControlButton(context, R.drawable.btn_delete, PointF(1f, 0f))

    /**
     * Initializers declared below this block, such as onRotateStamp, have not run yet while setup
     * executes; only lazy properties may be touched from setup.
     */
    init {
        setup()
    }

    private fun setup() {
        // Stamps dragged past the edge are clipped to this view.
        clipChildren = true
        setupBackgroundView()
        setupStampViews()
    }

    private fun setupBackgroundView() {
        backgroundView.layoutParams = EasyLayoutKit.Params.matchesParent
        addView(backgroundView)
    }

    private fun setupStampViews() {
        val stampBackgroundView = View(context)
        stampBackgroundView.setBackgroundColor(Color.TRANSPARENT)
        stampBackgroundView.layoutParams = EasyLayoutKit.Params.matchesParent
        addView(stampBackgroundView)

        stampContainerView.layoutParams = EasyLayoutKit.Params.matchesParent
        addView(stampContainerView)

        addView(activeStampFrameView)
        addView(stampEditButton)
        addView(stampDeleteButton)

        // The delete button uses a plain click listener, while the edit button's drag goes through
        // stampEditButtonGestureDetector.
        initStampDeleteButtonGesture()
    }

    var backgroundImageUri: Uri? = null
        set(value) {
            field = value
            // The background on screen is set directly from the URI, while export loads it through
            // imageLoader.
            backgroundView.setImageURI(value)
        }
    var imageLoader: ImageLoader? = null
        set(value) {
            field = value
            // Existing stamps get the new loader too, and each one reloads its image.
            stampViews.forEach { it.imageLoader = value }
        }

    /**
     * The clamp in setStampScale applies the minimum only when it is above zero; the default is
     * 0.5.
     */
    var minStampScale: Float = 0.5f
    var maxStampScale: Float = 0f // Disable when set zero or minus
    var stampClickHandler: ((StampState, activated: Boolean) -> Unit)? = null
    var stampDeleteHandler: ((StampState) -> Unit)? = null

    /* region stamp */

    private val stampViews: List<StampView> get() = stampContainerView.children.filterIsInstance<StampView>()
    /**
     * Set on every down event that misses both control buttons, to the touched stamp or to null;
     * drag, pinch and tap all act on its target.
     */
    internal var commonStampGestureBeganState: StampGestureBeganState? = null

    fun addStamp(stamp: Stamp, completion: (StampState) -> Unit = {}) {
        // Location (0, 0) is the centre of the view.
        addStamp(stamp, PointF(0f, 0f), completion)
    }

    fun addStamp(stamp: Stamp, location: PointF, completion: (StampState) -> Unit = {}) {
        // The container size is read from sizeF once, here; StampState keeps it and does not
        // follow later resizes.
        stamp.useSize(context) { stampSize ->
            val stampView = StampView(context, stamp, stampSize, sizeF)
            stampView.imageLoader = imageLoader

            stampContainerView.addView(stampView)
            // Set after addView, so the observer that StampView added in its init applies the
            // first geometry to a view that is already attached.
            stampView.state.location = location

            stampView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            stampView.alpha = 0f
            stampView.animate().setDuration(150).alpha(1f).withEndAction {
                stampView.setLayerType(View.LAYER_TYPE_NONE, null)
            }.start()

            // The new stamp becomes the only active one before completion receives its state.
            setStampActivated(stampView, true)

            completion(stampView.state)
        }
    }

    /**
     * Clears the active flag on every stamp and hides the overlay and both buttons.
     */
    fun deactivateAllStamps() {
        stampViews.forEach{
            it.isActiveStamp = false
        }
        setActiveStampView(null)
    }

    private fun initStampDeleteButtonGesture() {
        stampDeleteButton.setOnClickListener {
            // Acts on the first active stamp only; the handler receives its state before the view
            // is removed.
            stampViews.firstOrNull { it.isActiveStamp }?.let {
                stampDeleteHandler?.invoke(it.state)
                it.isActiveStamp = false
                stampContainerView.removeView(it)

                setActiveStampView(null)
            }
        }
    }

    /**
     * Activating makes view the only active stamp; deactivating clears every stamp, whatever view
     * is passed.
     */
    private fun setStampActivated(view: StampView, activated: Boolean) {
        if (activated) {
            stampViews.forEach {
                it.isActiveStamp = (it == view)
            }
            setActiveStampView(view)
        } else {
            stampViews.forEach {
                it.isActiveStamp = false
            }
            setActiveStampView(null)
        }
    }

    /**
     * Keeps the overlay and both buttons pointing at the same stamp; null hides all three.
     */
    internal fun setActiveStampView(view: StampView?) {
        activeStampFrameView.stampView = view
        stampEditButton.stampView = view
        stampDeleteButton.stampView = view
    }

    /**
     * Example with min 0.5 and max 0: an input of 0.3 becomes 0.5, while 5 stays 5 because a
     * non-positive maximum is ignored.
     */
    private fun setStampScale(state: StampState, scale: Float) {
        val prevSize = state.frame.size

        val _scale: (Float) -> Float = { input ->
            var ret = input
            if (minStampScale > 0) { ret = max(minStampScale, ret) }
            if (maxStampScale > 0) { ret = min(maxStampScale, ret) }
            ret
        }

        // Setting scale updates the frame and notifies the observers once; setting the gap below
        // notifies them a second time with the corrected offset.
        state.scale = _scale(scale)

        // Example: a frame growing from 100 to 150 px in a 500 px wide view adds 0.1, which
        // updateFrame turns into +25 px on animationFrame.x when the container is also 500 px
        // wide. This cancels the 25 px that the wider frame subtracts from its left edge.
        val locGapX = (state.frame.size.width - prevSize.width) / width
        val locGapY = (state.frame.size.height - prevSize.height) / width

        // サイズの変化分をアニメーション用の位置補正に加算する
        state._locationGapByRotation = PointF(state._locationGapByRotation.x + locGapX, state._locationGapByRotation.y + locGapY)
    }

    /* endregion */

    /* region event handler */

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (stampEditButton.hitTest(event) || stampDeleteButton.hitTest(event)) {
                    // just keep current state
                } else {
                    // asReversed checks the last-added child first, so the stamp drawn on top
                    // wins.
                    val hitView = stampViews.asReversed().firstOrNull { it.hitTest(event) }
                    commonStampGestureBeganState = if (hitView != null) StampGestureBeganState(hitView) else null
                }
            }
        }

        // Every event goes to all three detectors; returning true keeps the whole gesture stream
        // coming to this view.
        stampGeneralGestureDetector.onTouchEvent(event)
        stampRotateGestureDetector.onTouchEvent(event)
        stampScaleGestureDetector.onTouchEvent(event)

        return true
    }

    /* endregion */

    /* region Image */

    fun export(mimeType: Image.MimeType = Image.MimeType.JPEG, completion: (Image?) -> Unit) {
        // The background is invalidated and reloaded through imageLoader; a null loader means
        // neither call runs.
        imageLoader?.invalidate(context, backgroundImageUri)
        imageLoader?.load(context, backgroundImageUri, ExportBgHandler(this, mimeType, completion))
    }

    /**
     * Composes the export bitmap: background colour, then the background image fitted to the
     * canvas, then each stamp scaled from view pixels to export pixels.
     */
    internal fun buildDecoImage(bgImg: Bitmap, onBuilt: (Bitmap) -> Unit) {
        // src を dest の中央にアスペクト比を保って収める矩形
        val genAspectFitRect = { srcSize: Size<Int>, destSize: Size<Float> ->
            val ratio = min(destSize.width / srcSize.width, destSize.height / srcSize.height)
            val fitWidth = srcSize.width * ratio
            val fitHeight = srcSize.height * ratio
            val left = (destSize.width - fitWidth) / 2
            val top = (destSize.height - fitHeight) / 2
            RectF(left, top, left + fitWidth, top + fitHeight)
        }

        val imgSize = Size(DecoView.imageSize.width.toFloat(), DecoView.imageSize.height.toFloat())

        // RGB_565 stores no alpha, so the result is fully opaque.
        val resultImg = Bitmap.createBitmap(DecoView.imageSize.width, DecoView.imageSize.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(resultImg)

        // 背景色を描画
        val bgColor = (background as? ColorDrawable)?.color ?: Color.WHITE
        // Uses the view's background colour when it is a ColorDrawable, and white otherwise.
        canvas.drawColor(bgColor)

        // 背景画像を描画
        val bgImgDestRect = genAspectFitRect(bgImg.size, imgSize)
        canvas.drawBitmap(bgImg, bgImg.size.toBounds(), bgImgDestRect, null)

        // スタンプを描画
        val xScale = imgSize.width / size.width
        val yScale = imgSize.height / size.height
        // Example: a view 500 px wide maps to the 1000 px export with xScale 2.
        val drawStamp = StampDrawer(canvas, xScale, yScale)

        val imgLoader = imageLoader

        val stampStateList = stampViews.map { it.state }
        // With no loader or no stamps, onBuilt runs at once, synchronously, with just the
        // background.
        if (imgLoader == null || stampStateList.count() == 0) {
            onBuilt(resultImg)
            return
        }

        val observables = stampStateList.map(StampImageObservable(this, imgLoader))

        // The loads are chained with concatWith, so stamps are drawn one after another in
        // container order. That order matches their on-screen stacking. An error is ignored and
        // onBuilt is not called. If a load never calls its completion,
        // onBuilt is never called either.
        observables
                .reduce { a, b -> a.concatWith(b) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        DrawLoadedStampAction(drawStamp),
                        IgnoreErrorAction,
                        BuiltImageAction(onBuilt, resultImg)
                )
    }

    /* endregion */

    /* region gesture */

    internal val stampGeneralGestureDetector: GestureDetector by lazy { StampGeneralGestureDetectorInitializer(this)() }
    internal val stampRotateGestureDetector: RotateGestureDetector by lazy { StampRotateGestureDetectorInitializer(this)() }
    internal val onRotateStamp = RotateStampListener(this)
    internal val stampScaleGestureDetector: ScaleGestureDetector by lazy { StampScaleGestureDetectorInitializer(this)() }

    internal val stampEditButtonGestureDetector: GestureDetector by lazy { StampEditButtonGestureDetectorInitializer(this)() }

    /**
     * Handles taps and one-finger drags that are not on a control button.
     */
    internal inner class OnGeneralGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            // Taps on either button are left to the buttons; otherwise the stamp recorded at
            // touch-down is toggled, or a tap on blank space adds a copy.
            if (e == null || !stampEditButton.hitTest(e) && !stampDeleteButton.hitTest(e)) {
                val beganState = commonStampGestureBeganState
                if (beganState != null) {
                    onClickStamp(beganState)
                } else if (e != null) {
                    onClickBlankArea(e)
                }
            }
            return super.onSingleTapUp(e)
        }

        /**
         * distanceX and distanceY are the previous position minus the current one, so onDragStamp
         * subtracts them.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            commonStampGestureBeganState?.let {
                onDragStamp(it.target, distanceX, distanceY)
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        /**
         * The handler receives the activation state after the toggle.
         */
        private fun onClickStamp(beganState: StampGestureBeganState) {
            setStampActivated(beganState.target, !beganState.target.isActiveStamp)
            stampClickHandler?.invoke(beganState.target.state, beganState.target.isActiveStamp)
        }

        // 選択中のスタンプと同じものをタップ位置に追加
        private fun onClickBlankArea(e: MotionEvent) {
            // Nothing is added when no stamp is active; the new copy becomes the active stamp.
            val stamp = stampViews.firstOrNull { it.isActiveStamp }?.state?.stamp
            if (stamp != null) {
                val stampLocation = pointToStampLocation(e.x, e.y)
                addStamp(stamp, stampLocation)
            }
        }

        /**
         * Example: in a 500 px wide view, a finger moving 50 px right gives distanceX -50, so
         * location.x grows by 50 / 500 * 2 = 0.2.
         */
        private fun onDragStamp(view: StampView, distanceX: Float, distanceY: Float) {
            view.state.location = PointF(
                    view.state.location.x - distanceX / width * 2,
                    view.state.location.y - distanceY / height * 2
            )
        }

        /**
         * Inverse of StampState's mapping: x 375 in a 500 px wide view gives 0.5.
         */
        private fun pointToStampLocation(px: Float, py: Float): PointF {
            val normalizePoint = { point: Float, length: Int -> point / length * 2 - 1 }
            return PointF(normalizePoint(px, width), normalizePoint(py, height))
        }
    }

    /**
     * Applies a pinch to the stamp recorded at touch-down; the result is clamped by setStampScale.
     */
    internal inner class OnScaleStampListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            commonStampGestureBeganState?.let {
                val nextScale = it.beganScale * detector.scaleFactor
                setStampScale(it.target.state, nextScale)
            }
            return super.onScale(detector)
        }
    }

    internal inner class OnStampEditButtonGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Only single-pointer drags count. The finger position comes from rawX and rawY minus this
         * view's screen location, so it is in DecoView coordinates whichever view delivered the
         * event.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e1.pointerCount == 1 && e2.pointerCount == 1) {
                stampEditButton.stampView?.let { view ->
                    val decoViewLocationOnScreen = IntArray(2)
                    getLocationOnScreen(decoViewLocationOnScreen)

                    val currentLocationX = e2.rawX - decoViewLocationOnScreen[0]
                    val currentLocationY = e2.rawY - decoViewLocationOnScreen[1]
                    val viewCenterX = view.center.x
                    val viewCenterY = view.center.y

                    // 拡大縮小
                    val distance = MathEx.distanceF(viewCenterX, viewCenterY, currentLocationX, currentLocationY)
                    // Half the diagonal of baseSize is the distance that means scale 1. Example: a
                    // 100x100 base gives about 70.7, so a finger 141.4 px from the centre asks for
                    // scale 2 before clamping.
                    val baseDistance = MathEx.sqrtF(
                            MathEx.powF(view.state.baseSize.width / 2, 2f) + MathEx.powF(view.state.baseSize.height / 2, 2f)
                    )
                    setStampScale(view.state, distance / baseDistance)

                    // 回転
                    val currentVector = Vector2D(currentLocationX - viewCenterX, currentLocationY - viewCenterY)
                    val startVector = Vector2D(view.state.baseSize.width / 2, view.state.baseSize.height / 2)
                    val originVector = Vector2D(0f, view.state.baseSize.height / 2)
                    val startVectorLength = MathEx.sqrtF(MathEx.powF(startVector.dx, 2f) + MathEx.powF(startVector.dy, 2f))
                    val originVectorLength = MathEx.sqrtF(MathEx.powF(originVector.dx, 2f) + MathEx.powF(originVector.dy, 2f))
                    // baseAngle is the angle between the half-diagonal and the downward
                    // half-height, π/4 for a square stamp.
                    val baseAngle = MathEx.acosF(startVector.dotProduct(originVector) / (startVectorLength * originVectorLength))
                    // The arguments are swapped (x, y), so the angle is measured from the downward
                    // axis toward +x.
                    val currentAngle = MathEx.atan2F(currentVector.dx, currentVector.dy)
                    // Example for a square stamp: a finger straight below the centre gives
                    // currentAngle 0, so the angle becomes -π/4, which View.rotation shows as 45°
                    // counter-clockwise.
                    view.state.angle = -(baseAngle + currentAngle)
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }

    private data class Vector2D(val dx: Float, val dy: Float) {
        fun dotProduct(v: Vector2D): Float = dx * v.dx + dy * v.dy
    }

    /* endregion */

    internal interface HitTestable {
        /**
         * True when the event's pointers hit the implementing view; each implementation decides
         * which pointers it checks and how.
         */
        fun hitTest(event: MotionEvent): Boolean
    }

}
