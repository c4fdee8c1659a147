/*
 * Draws its image as a center-cropped circle through a bitmap shader and, while animating, pulses
 * it with a border and an outward-moving ring. Every image setter converts the drawable to a
 * bitmap in updateBitmap. updateShader then builds the paints and shader, once the view is
 * initialized and has a size. onDraw refits the shader matrix to the current scale on every frame.
 * An endless ValueAnimator writes the shared scale, showRing and ringProgress fields, which onDraw
 * reads after each invalidate.
 */
package me.zennerel.common.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.call.common.R

class CircleDiffuseImageView : AppCompatImageView {

  /**
   * Set at the end of init(). Any updateShader call made before that is only recorded in
   * pendingRefresh, and init() replays it.
   */
  private var initialized = false
  private var pendingRefresh = false
  /**
   * When true, bitmap is kept null and onDraw falls back to plain ImageView drawing.
   */
  private var disableCircularTransformation = false
  private var bitmap: Bitmap? = null
  private lateinit var bitmapShader: BitmapShader
  private var imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private lateinit var matrixM: Matrix
  /**
   * Image shrink factor written by the animator, between innerScale and 1. stopAnimating resets it
   * to 1.
   */
  private var scale = 1f
  private val innerScale = 0.9f

  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Pixel sizes converted from dp and rounded to the nearest pixel. At density 2, 12dp gives 24 px
   * and 1dp gives 2 px.
   */
  private val spacing = (12 * resources.displayMetrics.density + 0.5f).toInt()
  private val borderWidth = (1 * resources.displayMetrics.density + 0.5f).toInt()

  private val ringStrokeWidth = (1 * resources.displayMetrics.density + 0.5f).toInt()
  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Space taken off the view size for the image circle. At density 2 this is 2*2 + 24 = 28 px.
   */
  private val edgeInset = borderWidth * 2 + spacing
  /**
   * How far the ring grows past the border. At density 2 it is 14 - 1 - 1 = 12 px, so in a 200 px
   * view the ring moves from radius 87 to 99 and its 2 px stroke ends at the view edge.
   */
  private var ringRadiusDelta = 0f
  private var showRing = false
  private var ringProgress = 0f

  private var animating = false
  private var borderColor: Int = 0

  /**
   * Runs its value up to π over one second and restarts forever. Updates change nothing once
   * animating is false.
   */
  private val animator: ValueAnimator by lazy(LazyThreadSafetyMode.NONE) {
    ValueAnimator.ofFloat(Math.PI.toFloat()).apply {
      duration = 1000
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener {
        if (animating) {
          val progress = it.animatedValue as Float
          // The image shrinks along a sine curve; the ring spreads out during the first half
          scale = (1 - Math.sin(progress.toDouble()) * (1 - innerScale)).toFloat()
          if (progress >= Math.PI / 2) {
            showRing = false
          } else {
            showRing = true
            // Maps 0..π/2 onto 0..1, so at π/4 ringProgress is 0.5.
            ringProgress = progress / (Math.PI / 2).toFloat()
          }
          invalidate()
        }
      }
      repeatMode = ValueAnimator.RESTART
      repeatCount = ValueAnimator.INFINITE
    }
  }

  constructor(context: Context) : super(context) {
    init()
  }

  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CircleDiffuseImageView, defStyleAttr, 0)
    styledAttrs.getBoolean(R.styleable.CircleDiffuseImageView_civ_border_overlay, DEFAULT_BORDER_OVERLAY)
    // Without this attribute the colour stays 0, which is fully transparent, so the border and
    // ring draw invisibly.
    borderColor = styledAttrs.getColor(R.styleable.CircleDiffuseImageView_civ_border_color, 0)
    styledAttrs.recycle()
    init()
  }

  /**
   * Does nothing for an unchanged value; otherwise rebuilds the bitmap so that onDraw's branch and
   * the shader stay in step.
   */
  private fun setDisableCircularTransformation(disableCircularTransformation: Boolean) {
    if (this.disableCircularTransformation == disableCircularTransformation) {
      return
    }

    this.disableCircularTransformation = disableCircularTransformation
    updateBitmap()
  }

  fun updateBitmap() {
    // Every image setter ends here, so bitmap follows the current drawable.
    bitmap = if (disableCircularTransformation) null else drawableToBitmap(drawable)
    updateShader()
  }

  fun updateShader() {
    if (!initialized) {
      pendingRefresh = true
      return
    }

    // Returns only when both sides are 0. onSizeChanged calls this again once the view has a size.
    if (width == 0 && height == 0) {
      return
    }

    // With no bitmap, onDraw returns early, so only a redraw is requested.
    val bitmap = this.bitmap ?: run {
      invalidate()
      return
    }

    ringPaint.style = Paint.Style.STROKE
    ringPaint.strokeWidth = ringStrokeWidth.toFloat()
    ringPaint.color = borderColor
    ringRadiusDelta = edgeInset * 0.5f - borderWidth * 0.5f - ringStrokeWidth * 0.5f

    borderPaint.strokeWidth = borderWidth.toFloat()
    borderPaint.style = Paint.Style.STROKE
    borderPaint.color = borderColor


    // A fresh matrix and shader are made for each bitmap; updateMatrix refills this matrix on
    // every frame.
    matrixM = Matrix()
    bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    imagePaint.let {
      it.shader = bitmapShader
    }
    invalidate()
  }

  fun startAnimating() {
    animating = true
    // The flag flips at once so updates are accepted. The start is posted to the view's queue and
    // runs on the UI thread; a second call while the animator is running does nothing.
    post {
      if (!animator.isRunning) {
        animator.start()
      }
    }
  }

  fun stopAnimating() {
    animating = false
    // These are reset right away, so the next draw shows the full-size image with no border or
    // ring, even before the posted cancel runs.
    scale = 1f
    ringProgress = 0f
    post {
      if (animator.isRunning || animator.isStarted) {
        animator.cancel()
      }
      invalidate()
    }
  }

  /**
   * Always reports CENTER_CROP, the only type setScaleType accepts.
   */
  override fun getScaleType(): ImageView.ScaleType {
    return DEFAULT_SCALE_TYPE
  }

  /**
   * Called from both constructors. It replays an updateShader request that arrived before
   * initialized was set.
   */
  fun init() {
    super.setScaleType(DEFAULT_SCALE_TYPE)
    initialized = true

    if (pendingRefresh) {
      updateShader()
      pendingRefresh = false
    }

  }

  override fun onDraw(canvas: Canvas) {

    if (disableCircularTransformation) {
      super.onDraw(canvas)
      return
    }

    // Without a bitmap, neither the image nor the rings are drawn.
    bitmap ?: return

    // Moves the origin to the view centre. The saved state then shifts to the top-left of the
    // scaled image square, so the shader's local coordinates start at 0 there.
    canvas.translate(width * 0.5f, height * 0.5f)
    canvas.save()
    canvas.translate(-(width.toFloat() - edgeInset) * scale * 0.5f, -(height.toFloat() - edgeInset) * scale * 0.5f)
    updateMatrix()
    // In a 200 px view with an inset of 28 at scale 1, the centre is at 86 and the radius is 86 -
    // 2 = 84. At scale 0.9 the radius is 77.4 - 2 = 75.4.
    canvas.drawCircle((width.toFloat() - edgeInset) * scale * 0.5f, (height.toFloat() - edgeInset) * scale * 0.5f,
                      (width.toFloat() - edgeInset) * scale * 0.5f - borderWidth, imagePaint)
    canvas.restore()
    // The border and ring are drawn only while animating, back at the centred origin.
    if (!animating) {
      return
    }
    // For the 200 px example the radius is 100 - 14 + 1 = 87 px, just outside the image circle.
    canvas.drawCircle(0f, 0f, width.toFloat() * 0.5f - edgeInset * 0.5f + borderWidth * 0.5f, borderPaint)
    if (showRing) {
      // Full alpha and normal width while 255*(1 - ringProgress) is above 200, that is while
      // ringProgress is below about 0.22. After that, alpha falls from about 250 to 50 and the
      // stroke from 1.08 to 0.3 of its width. At 0.5, alpha is 50 + 127 = 177 and the stroke is 2
      // * 0.8 = 1.6 px.
      val algo = 255 * (1 - ringProgress)
      if (algo.toInt() > 200) {
        ringPaint.alpha = 255
        ringPaint.strokeWidth = ringStrokeWidth.toFloat()
      } else {
        ringPaint.alpha = 50 + algo.toInt()
        ringPaint.strokeWidth = ringStrokeWidth * (1 - ringProgress + 0.3f)
      }
      canvas.drawCircle(0f, 0f, width.toFloat() * 0.5f - edgeInset * 0.5f + borderWidth * 0.5f + ringRadiusDelta * ringProgress, ringPaint)
    }

  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // A new size rebuilds the paints and shader and redraws.
    updateShader()
  }

  override fun setAdjustViewBounds(adjustViewBounds: Boolean) {
    // Only false is accepted, and even that is not passed on to ImageView.
    if (adjustViewBounds) {
      throw IllegalArgumentException("adjustViewBounds not supported.")
    }
  }

  fun setBorderColor(borderColor: Int) {
    this.borderColor = borderColor
    // The paints update, but no redraw is requested, so the new colour shows on the next draw.
    borderPaint.color = borderColor
    ringPaint.color = borderColor
  }

  override fun setImageBitmap(bm: Bitmap) {
    super.setImageBitmap(bm)
    updateBitmap()
  }

  override fun setImageDrawable(drawable: Drawable?) {
    super.setImageDrawable(drawable)
    updateBitmap()
  }

  override fun setImageResource(resId: Int) {
    super.setImageResource(resId)
    updateBitmap()
  }

  override fun setImageURI(uri: Uri?) {
    super.setImageURI(uri)
    updateBitmap()
  }

  override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    super.setPadding(left, top, right, bottom)
    // The circle geometry uses only width, height and edgeInset, so this only rebuilds the shader
    // and redraws.
    updateShader()
  }

  override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
    super.setPaddingRelative(start, top, end, bottom)
    updateShader()
  }

  override fun setScaleType(scaleType: ImageView.ScaleType) {
    // CENTER_CROP is accepted silently; any other type throws.
    if (scaleType == DEFAULT_SCALE_TYPE) {
      return
    }

    throw IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType))
  }

  /**
   * Center-crop fit of the bitmap into the current scaled square. The larger axis ratio fills the
   * square, and the overflow is centred by a negative offset. For example, a 100x50 bitmap in a
   * 172 px square gives ratios 1.72 and 3.44, so the scale is 3.44 and dx = (172 - 344)/2 = -86.
   */
  fun updateMatrix() {
    matrixM.reset()
    bitmap?.let {
      val bitmapWidth = it.width.toFloat()
      val bitmapHeight = it.height.toFloat()
      val viewWidth = (width.toFloat() - edgeInset) * scale
      val viewHeight = (height.toFloat() - edgeInset) * scale
      // This local shadows the scale field, which is still used above for viewWidth and
      // viewHeight.
      val scale: Float
      var dx = 0f
      var dy = 0f

      val scaleX = viewWidth / bitmapWidth
      val scaleY = viewHeight / bitmapHeight
      scale = Math.max(scaleX, scaleY)
      if (scaleX > scaleY) {
        dy = (viewHeight - bitmapHeight * scale) * 0.5f
      } else if (scaleX < scaleY) {
        dx = (viewWidth - bitmapWidth * scale) * 0.5f
      }

      matrixM.setScale(scale, scale)
      matrixM.postTranslate(dx, dy)
      bitmapShader.setLocalMatrix(matrixM)
    }

  }

  /**
   * A BitmapDrawable returns its own bitmap, a ColorDrawable is painted into a 2x2 bitmap, and any
   * other drawable is drawn at its intrinsic size.
   */
  fun drawableToBitmap(drawable: Drawable?): Bitmap? {
    if (drawable == null) {
      return null
    } else if (drawable is BitmapDrawable) {
      return drawable.bitmap
    }

    try {
      val bitmap: Bitmap
      if (drawable is ColorDrawable) {
        bitmap = Bitmap.createBitmap(COLOR_BITMAP_SIZE, COLOR_BITMAP_SIZE, DEFAULT_BITMAP_CONFIG)
      } else {
        bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, DEFAULT_BITMAP_CONFIG)
      }

      val canvas = Canvas(bitmap)
      drawable.setBounds(0, 0, canvas.width, canvas.height)
      drawable.draw(canvas)
      return bitmap
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return null
  }

  companion object {
    val DEFAULT_BORDER_OVERLAY = false
    val DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP
    val DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888
    /**
     * Side length of the bitmap a ColorDrawable is painted into; the shader matrix scales it up to
     * fill the circle.
     */
    var COLOR_BITMAP_SIZE = 2
  }
}
