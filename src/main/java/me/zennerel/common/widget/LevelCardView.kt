/*
 * Renders a level badge as a centred text view. Its icon, label and background depend on
 * levelType, read once from XML, and on level. Setting level, either from Kotlin or through
 * setLevel, stores it and rebuilds the look in updateAppearance. cornerRadius and iconSize are
 * read at construction and used on each rebuild. Types 1–3 take icons and backgrounds from
 * LevelResources, type 4 picks a label and colour, and type 5 shows a fixed label.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.call.common.R
import me.zennerel.common.util.LevelResources

class LevelCardView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

  /**
   * Values outside 1–5 make updateAppearance do nothing. Changing this alone does not redraw until
   * level is set.
   */
  var levelType = 0

  var level = 0
    /**
     * The setter is renamed on the JVM so it does not clash with setLevel below; both paths run
     * updateAppearance.
     */
    @JvmName("updateLevel") set(value) {
      field = value
      updateAppearance()
    }

  fun setLevel(value: Int) {
    level = value
  }

  var cornerRadius = 0f

  var iconSize = 0

  init {
    context.obtainStyledAttributes(attrs, R.styleable.LevelCardView, defStyleAttr, 0)?.let {
      levelType = it.getInt(R.styleable.LevelCardView_levelType, 0)
      cornerRadius = it.getDimension(R.styleable.LevelCardView_backgroundRadius, 0f)
      // The default of 32 is in pixels, not dp.
      iconSize = it.getDimensionPixelSize(R.styleable.LevelCardView_iconSize, 32)
      it.recycle()
    }

    gravity = Gravity.CENTER
    includeFontPadding = false
  }

  fun updateAppearance() {
    when (levelType) {
      1 -> {
        text = level.toString()
        // The second also runs even when the drawable is null, which clears any left icon. Bounds
        // must be set because setCompoundDrawables uses them as given.
        ContextCompat.getDrawable(context, LevelResources.typeOneIcon(level))?.also {
          it.setBounds(0, 0, iconSize, iconSize)
        }.also {
          setCompoundDrawables(it, null, null, null)
        }
        setBackground(LevelResources.typeOneBackground(context, level, cornerRadius, false))
      }
      2 -> {
        text = level.toString()
        ContextCompat.getDrawable(context, LevelResources.typeTwoIcon(level, false))?.also {
          it.setBounds(0, 0, iconSize, iconSize)
        }.also {
          setCompoundDrawables(it, null, null, null)
        }
        setBackground(LevelResources.typeTwoBackground(context, level, false, false, cornerRadius, false))
      }
      3 -> {
        text = level.toString()
        ContextCompat.getDrawable(context, LevelResources.typeThreeIcon(level, false))?.also {
          it.setBounds(0, 0, iconSize, iconSize)
        }.also {
          setCompoundDrawables(it, null, null, null)
        }
        setBackground(LevelResources.typeThreeBackground(context, level, false, false, cornerRadius, false))
      }
      4 -> {
        // Level 1 and any unknown level share the first label and colour. This type shows no
        // number and leaves the compound drawables as they were.
        val bgColor = when (level) {
          1 -> {
            setText(R.string.live_cp)
            ContextCompat.getColor(context, R.color.cp_level_cp)
          }
          2 -> {
            setText(R.string.live_scp)
            ContextCompat.getColor(context, R.color.cp_level_scp)
          }
          3 -> {
            setText(R.string.live_svcp)
            ContextCompat.getColor(context, R.color.cp_level_svcp)
          }
          4 -> {
            setText(R.string.live_svicp)
            ContextCompat.getColor(context, R.color.cp_level_svicp)
          }
          else -> {
            setText(R.string.live_cp)
            ContextCompat.getColor(context, R.color.cp_level_cp)
          }
        }

        val drawable = GradientDrawable().apply {
          setCornerRadius(this@LevelCardView.cornerRadius)
          setColor(bgColor)
        }
        setBackground(drawable)
      }
      5 -> {
        // Level is ignored here; the label, icon and background colour are fixed.
        setText(R.string.live_fresh)
        ContextCompat.getDrawable(context, R.drawable.live_fresh)?.also {
          it.setBounds(0, 0, iconSize, iconSize)
        }.also {
          setCompoundDrawables(it, null, null, null)
        }

        GradientDrawable().apply {
          setCornerRadius(this@LevelCardView.cornerRadius)
          setColor(ContextCompat.getColor(context, R.color.live_airboard_fresh))
        }.also {
          setBackground(it)
        }
      }
    }
  }
}
