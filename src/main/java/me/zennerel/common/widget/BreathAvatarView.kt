/*
 * Draws a circular avatar inside three concentric rings whose alpha pulses to give a breathing
 * effect. The constructors all go through initViews, which reads the XML attributes, sizes each
 * layer from extraWidth and extraHeight, and inflates the layout. startBreathing builds the three
 * animators on first use and keeps them afterwards; stopBreathing cancels them and hides the
 * rings. Ring colors and the avatar border can be changed later through the public setters.
 */
package me.zennerel.common.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.resources.IdRes
import app.call.common.LayoutRes
import app.call.common.StyleableRes
import app.util.dip
import de.hdodenhof.circleimageview.CircleImageView

class BreathAvatarView : FrameLayout {
    private var firstRing: CircleProgressView? = null
    private var avatarImage: CircleImageView? = null
    private var secondRing: CircleProgressView? = null
    private var thirdRing: CircleProgressView? = null
    private var avatarBorderColor: Int = 0
    private var avatarBorderWidth: Float = 0f

    /**
     * The outer size of the whole widget; the rings and avatar are sized inward from it.
     */
    var extraWidth: Int = 0
        private set
    var extraHeight: Int = 0
        private set

    private var firstRingAnimator: ObjectAnimator? = null
    private var secondRingAnimator: ObjectAnimator? = null
    private  var thirdRingAnimator: ObjectAnimator? = null

    private var breathColor: Int = 0


    val circleImageView: CircleImageView?
        get() {
            return avatarImage
        }

    fun setAvatarBorderColor(color: Int) {
        avatarImage?.setBorderColor(color)
        avatarBorderColor = color
    }

    /**
     * True as soon as any single ring is animating, which also makes startBreathing a no-op.
     */
    fun isBreathing(): Boolean {
        return firstRingAnimator?.isRunning == true ||
                secondRingAnimator?.isRunning == true ||
                thirdRingAnimator?.isRunning == true
    }

    @Throws(Exception::class)
    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    @Throws(Exception::class)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViews(context, attributeSet)
    }

    @Throws(Exception::class)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initViews(context, attributeSet, defStyleAttr)
    }

    /**
     * Animators are created lazily and reused, so only the first call pays for building them.
     */
    fun startBreathing() {
        if (isBreathing()) return
        if (firstRingAnimator == null) {
            // Peak alpha rises inward: the first, largest ring reaches 0.6, the second 0.8 and the
            // third 1.0, each fading back to 0.
            firstRingAnimator = ObjectAnimator.ofFloat<View?>(firstRing, View.ALPHA, 0f, 0.6f, 0f)
            firstRingAnimator?.duration = 800
            firstRingAnimator?.repeatMode = ValueAnimator.REVERSE
        }

        if (secondRingAnimator == null) {
            secondRingAnimator = ObjectAnimator.ofFloat<View?>(secondRing, View.ALPHA, 0f, 0.8f, 0f)
            secondRingAnimator?.duration = 900
            secondRingAnimator?.repeatMode = ValueAnimator.REVERSE
        }

        if (thirdRingAnimator == null) {
            thirdRingAnimator = ObjectAnimator.ofFloat<View?>(thirdRing, View.ALPHA, 0f, 1f, 0f)
            thirdRingAnimator?.duration = 1000
            thirdRingAnimator?.repeatMode = ValueAnimator.REVERSE
        }

        // The innermost ring starts at once, the second after 100 ms and the outermost after 200
        // ms, so the pulse travels outward.
        if(thirdRingAnimator?.isRunning == false){
            thirdRingAnimator?.start()
        }
        if(secondRingAnimator?.isRunning == false){
            secondRingAnimator?.startDelay = 100
            secondRingAnimator?.start()
        }
        if(firstRingAnimator?.isRunning == false){
            firstRingAnimator?.startDelay = 200
            firstRingAnimator?.start()
        }
    }

    /**
     * Cancelling leaves the rings at whatever alpha the fade had reached, so each one is then
     * forced back to 0 to hide it.
     */
    fun stopBreathing() {
        if (firstRingAnimator?.isStarted == true) {
            firstRingAnimator?.cancel()
        }
        if (secondRingAnimator?.isStarted == true) {
            secondRingAnimator?.cancel()
        }
        if (thirdRingAnimator?.isRunning == true) {
            thirdRingAnimator?.cancel()
        }

        if(firstRing == null || firstRing?.alpha != 0f){
            firstRing?.alpha = 0f
        }

       if(secondRing == null || secondRing?.alpha != 0f ){
           secondRing?.alpha = 0f
       }

        if(thirdRing == null || thirdRing?.alpha != 0f){
            thirdRing?.alpha = 0f
        }
    }

    fun setCircleBaseColor(color: Int) {
        firstRing?.baseColor = color
        secondRing?.baseColor = color
        thirdRing?.baseColor = color
    }


    /**
     * Attributes are read only when an AttributeSet is given; the view-only constructor falls
     * through to the defaults below.
     */
    @Throws(Exception::class)
    fun initViews(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int = 0) {
        val a: TypedArray
        if (attributeSet != null) {
            a = context.obtainStyledAttributes(attributeSet,StyleableRes.BreathAvatarView, defStyleAttr, 0)
            avatarBorderColor = a.getColor(StyleableRes.BreathAvatarView_avatarBoderColor, 0)
            avatarBorderWidth = a.getDimension(StyleableRes.BreathAvatarView_avatarBoderWidth, 0f)
            extraWidth = a.getDimension(StyleableRes.BreathAvatarView_extraWidth, 0f).toInt()
            extraHeight = a.getDimension(StyleableRes.BreathAvatarView_extraHeight, 0f).toInt()
            breathColor = a.getColor(StyleableRes.BreathAvatarView_breathColor, 0)
            a.recycle()
        }

        // If either size is missing, both become dip(50f), so a square widget is used even when
        // only one dimension was set.
        if (extraWidth == 0 || extraHeight == 0) {
            this.extraWidth = context.dip(50f)
            this.extraHeight = extraWidth
        }
        // Reached only when the fallback conversion itself yields zero.
        if (extraWidth == 0 || extraHeight == 0) {
            throw Exception("extraWidth and extraHeight must be > 0")
        }
        // Each layer is one ringGap smaller than the one around it; for example, with extra sizes
        // of 150 px and a gap of 12 px, the layers measure 150, 138, 126 and 114 px.
        val ringGap = context.dip(4f)
        val inflater = LayoutInflater.from(this.context)
        // Inflated without a parent, so the root carries no layout params of its own; addView at
        // the end supplies them.
        val view = inflater.inflate(LayoutRes.widget_breath_avatar_view, null)
        firstRing = view.findViewById(IdRes.circleView1)
        var layoutParams: ViewGroup.LayoutParams? = firstRing?.layoutParams
        layoutParams?.height = extraHeight
        layoutParams?.width = extraWidth
        firstRing?.layoutParams = layoutParams
        secondRing = view.findViewById(IdRes.circleView2)
        layoutParams = secondRing?.layoutParams
        layoutParams?.height = extraHeight - ringGap
        layoutParams?.width = extraWidth - ringGap
        secondRing?.layoutParams = layoutParams
        thirdRing = view.findViewById(IdRes.circleView3)
        layoutParams = thirdRing?.layoutParams
        layoutParams?.height = extraHeight - ringGap * 2
        layoutParams?.width = extraWidth - ringGap * 2
        thirdRing?.layoutParams = layoutParams
        avatarImage = view.findViewById(IdRes.circleimageView)
        // A zero color or width counts as unset, which leaves the CircleImageView defaults in
        // place.
        if (avatarBorderColor != 0) {
            avatarImage?.setBorderColor(avatarBorderColor)
        }
        if (avatarBorderWidth != 0f) {
            avatarImage?.setBorderWidth(avatarBorderWidth.toInt())
        }
        layoutParams = avatarImage?.layoutParams
        layoutParams?.height = extraHeight - ringGap * 3
        layoutParams?.width = extraWidth - ringGap * 3
        avatarImage?.layoutParams = layoutParams
        if (breathColor != 0) {
            setCircleBaseColor(breathColor)
        }
        // The inflated layout fills this FrameLayout, so extraWidth and extraHeight size the
        // layers, not the frame itself.
        this.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
