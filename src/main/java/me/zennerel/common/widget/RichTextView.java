/*
 * A TextView that turns raw strings into styled, tappable text and reports taps to one listener.
 * Each public setter stores the raw string in originText and builds a SpannableStringBuilder: a
 * topic prefix, a parent-comment header with icons, or plain text. It then hands the builder to
 * applyLinks, which rewrites tag and URL matches into labelled clickable spans and finally calls
 * setText. Icon spans are sized from textSizePx, which setupView fixes at construction. Touch
 * handling uses the spanClick flag so that a span tap can stand in for the view's own click.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.content.ContextCompat;

import app.call.common.ChannelUtil;
import app.resources.ColorIds;
import call.nav.DrawableIds;
import app.core.common.StyleableIds;
import app.download.CommonUtils;
import app.download.ValidateUtils;
import app.ui.recording.AudioSpan;
import app.core.ui.text.RichMovementMethod;

import me.zennerel.model.data.moments.MomentsUser;

public class RichTextView extends AppCompatTextView {
  // 所有点击的监听  点击事件的逻辑交给使用者自己定义
  public OnRichTextClickListener clickListener;
  /**
   * Raw string passed to the last setter; getText returns it instead of the spanned content. It is
   * null until a setter runs.
   */
  public String originText;
  /**
   * Pixel size of the 16sp text computed in setupView. Every icon bound is derived from it, and it
   * does not follow later setTextSize calls.
   */
  public int textSizePx;
  /**
   * Read live by each link span's updateDrawState, so a change shows on the next redraw without
   * rebuilding the text.
   */
  public int linkColor;
  /**
   * Cleared on every touch event. While it is true, performClick reports the click as handled
   * without running the view's own click.
   */
  public boolean spanClick;
  public int defaultColor;

  public RichTextView(Context context) {
    this(context, null);
  }

  public RichTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The attribute colors are read before setupView so that its setTextColor(defaultColor)
    // applies the styled value rather than zero.
    TypedArray a =
        context.obtainStyledAttributes(attrs, StyleableIds.RichTextView, defStyleAttr, 0);
    if (a != null) {
      // Falls back to resource colors when the attribute is absent.
      linkColor = a.getColor(
          StyleableIds.RichTextView_rich_text_color_links,
          context.getResources().getColor(ColorIds.zennerel_color_c3));
      defaultColor = a.getColor(
          StyleableIds.RichTextView_rich_text_color_default,
          context.getResources().getColor(ColorIds.zennerel_color_c21));
      // Recycling returns the TypedArray to the pool, so it must not be read afterwards.
      a.recycle();
    }
    setupView(context);
  }

  public void setLinksTextColor(int color) {
    linkColor = color;
  }

  /**
   * Unlike setLinksTextColor, this repaints the view's text at once. Content spans already built
   * keep the int color they captured when they were created.
   */
  public void setDefaultTextColor(int color) {
    defaultColor = color;
    setTextColor(defaultColor);
  }

  public void setOnRichTextClickListener(OnRichTextClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setSpanClick(boolean spanClick) {
    this.spanClick = spanClick;
  }

  /**
   * Returns the unformatted input, so callers never see the icon placeholders or link labels that
   * replaced parts of the text.
   */
  @Override
  public String getText() {
    return originText;
  }

  public String getOriginText() {
    return originText;
  }

  /**
   * Called from the constructor. Because it is final, subclasses cannot change this setup.
   */
  public final void setupView(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    setLineSpacing(0f, 1.2f);
    setTextColor(defaultColor);
    setTextSize(16);
    // setTextSize(16) is in sp, so getTextSize returns pixels scaled by display density, for
    // example 48 at a scale of 3.
    int pxVal = (int) getTextSize();
    textSizePx = pxVal;
  }

  /**
   * Order matters here: originText is stored first, then the header is built, and applyLinks runs
   * last because it calls setText.
   */
  public void setParentCommentText(String commentText, MomentsUser reply, boolean hostReply,
      boolean isReplyPrivated, int privateCount) {
    this.originText = commentText;
    SpannableStringBuilder richText =
        buildParentCommentText(commentText, reply, hostReply, isReplyPrivated, privateCount);
    applyLinks(richText);
  }

  /**
   * 普通文本  {@link #applyLinks}自带链接转换
   */
  public void setRichText(String content) {
    this.originText = content;
    // Empty or null content clears the text without going through applyLinks, so the movement
    // method is not set on this path.
    if (TextUtils.isEmpty(content)) {
      setText("");
    } else {
      applyLinks(new SpannableStringBuilder(content));
    }
  }

  public void setCommentText(String commentText, MomentsUser toUser) {
    originText = commentText;
    SpannableStringBuilder richText = buildCommentText(commentText, toUser);
    applyLinks(richText);
  }

  public void setContentAndTopic(String topicName, int topicId, String content) {
    originText = content;
    SpannableStringBuilder richText = buildTopicText(topicName, topicId, content);
    applyLinks(richText);
  }

  /**
   * Produces one space carrying a square image span randSize pixels wide, followed by the replace
   * label. applyLinks uses it for link labels.
   */
  public final SpannableStringBuilder createIconText(int randSize, int drawableId,
      String replace) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(" ");
    Drawable drawable = getResources().getDrawable(drawableId);
    drawable.setBounds(0, 0, randSize, randSize);
    AudioSpan span = new AudioSpan(drawable);
    builder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(replace);
    return builder;
  }

  public final SpannableStringBuilder createSimpleIconText(int randSize, int drawableId,
      String replace) {
    // Uses a two-space prefix with the image on the second space (index 1 to 2), followed by the
    // suffix.
    return buildIconSpan(randSize, drawableId, "  ", replace, 1, 2);
  }

  public final SpannableStringBuilder createSpacedIconText(int randSize, int drawableId,
      String replace) {
    // Same as the simple variant but with three spaces, so one extra space trails the image before
    // the suffix.
    return buildIconSpan(randSize, drawableId, "   ", replace, 1, 2);
  }

  public final SpannableStringBuilder createScaledIconText(int randSize, int drawableId,
      String replace) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(" ");
    Drawable drawable = getResources().getDrawable(drawableId);
    double w = randSize;
    // The width is 2.4 times the height: 40 pixels tall gives 96 wide. The cast truncates any
    // fraction.
    drawable.setBounds(0, 0, (int) (w * 2.4), randSize);
    AudioSpan span = new AudioSpan(drawable);
    builder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(replace);
    return builder;
  }

  /**
   * Places the drawable over characters begin to end of the prefix, keeping its native aspect
   * ratio at a height of randSize.
   */
  public final SpannableStringBuilder buildIconSpan(final int randSize, int drawableId,
      String prefix, String suffix, int begin, int end) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(prefix);
    final Drawable drawable = getResources().getDrawable(drawableId);

    BitmapFactory.Options info = new BitmapFactory.Options();
    // Only the bitmap dimensions are decoded; no pixels are allocated.
    info.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getContext().getResources(), drawableId, info);

    // The width scales with the aspect ratio: a 60x30 bitmap at randSize 40 gives 60*40/30 = 80
    // pixels. Integer division truncates.
    drawable.setBounds(0, 0, info.outWidth * randSize / info.outHeight, randSize);
    AudioSpan span = new AudioSpan(drawable);
    builder.setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(suffix);
    return builder;
  }

  public final SpannableStringBuilder buildTopicText(String topicName, final int topicId,
      String content) {
    if (TextUtils.isEmpty(topicName)) {
      topicName = "";
    }

    // Example: topic "news" and content "hi" give "#news  hi". Null content leaves just the topic
    // and the two spaces.
    String topic = "#" + topicName + "  " + (TextUtils.isEmpty(content) ? "" : content);
    final String clickedTopic = topicName;
    RichTextView.RichClickableSpan clickableSpan = new RichTextView.RichClickableSpan() {
      @Override
      public void onClick(View widget) {
        if (clickListener != null) {
          clickListener.onTopicClick(topicId, clickedTopic);
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setColor(getContext().getResources().getColor(ColorIds.zennerel_color_c15));
        // Overrides the size in the draw state, so the topic renders at 16sp whatever text size
        // the view uses.
        ds.setTextSize(CommonUtils.spToPx(getContext(), 16));
        ds.setUnderlineText(false);
      }
    };
    SpannableStringBuilder builder = new SpannableStringBuilder(topic);
    // The span covers the hash sign plus the name, [0, 5) in the example above, leaving the
    // separator and content unstyled.
    builder.setSpan(clickableSpan, 0, topicName.length() + 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  /**
   * The toUser argument does not affect the result. The comment is returned as plain spannable
   * text, empty when null.
   */
  public final SpannableStringBuilder buildCommentText(String commentText, MomentsUser toUser) {
    if (TextUtils.isEmpty(commentText)) {
      commentText = "";
    }
    return new SpannableStringBuilder(commentText);
  }

  public final SpannableStringBuilder buildParentCommentText(String content,
      final MomentsUser replyUser, boolean hostReply, boolean isReplyPrivated, int privateCount) {
    // replyUser must not be null, since it is dereferenced before any check.
    String userName = replyUser.getName();
    userName = TextUtils.isEmpty(userName) ? "" : userName;
    content = TextUtils.isEmpty(content) ? "" : content;
    String text;
    // The count segment is shown only when privateCount is positive and the config is not
    // restricted. The same condition picks the styling branch below, so the two must stay in sync.
    if (privateCount > 0 && !ChannelUtil.AppConfig.isRestricted()) {
      text = "@" + userName + "#" + privateCount + ":" + content;
    } else {
      text = "@" + userName + ":" + content;
    }
    RichTextView.RichClickableSpan userClick = new RichTextView.RichClickableSpan() {
      @Override
      public void onClick(View widget) {
        if (clickListener != null) {
          // Reads the user set as the tag after construction and passes it both as its id and as
          // the raw object.
          MomentsUser user = (MomentsUser) getTag();
          clickListener.onUserClick(user.getUserId(), getTag());
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setColor(getContext().getResources().getColor(ColorIds.rich_text_click_user));
        ds.setUnderlineText(false);
      }
    };
    userClick.setTag(replyUser);

    // Colors the count segment and also draws it at 15sp.
    ForegroundColorSpan name = new ForegroundColorSpan(ContextCompat.getColor(getContext(),
        ColorIds.zennerel_color_c4)) {
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setTextSize(CommonUtils.spToPx(getContext(), 15));
      }
    };

    ForegroundColorSpan content_span = new ForegroundColorSpan(defaultColor) {

    };

    SpannableStringBuilder spannableString = new SpannableStringBuilder(text);

    if (privateCount > 0 && !ChannelUtil.AppConfig.isRestricted()) {
      if (hostReply) {
        // Example with name "Ann", count 12 and content "hi": text is "@Ann#12:hi". The '#' at
        // index 4 is replaced by an icon space plus '#', giving "@Ann #12:hi", one character
        // longer.
        SpannableStringBuilder spannableBuilder =
            createScaledIconText(textSizePx, DrawableIds.moments_host, "#");
        spannableString.replace(userName.length() + 1, userName.length() + 2, spannableBuilder);
        // Because of that one-character shift, the count span runs from 5 to 8, covering "#12".
        // The content span runs from ':' at 8 to the new length 11, which is why text.length() + 1
        // is used.
        spannableString.setSpan(name, userName.length() + 2,
            userName.length() + 3 + String.valueOf(privateCount).length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(content_span,
            userName.length() + 3 + String.valueOf(privateCount).length(), text.length() + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {

        // Without the icon nothing shifts: "#12" is [4, 7) and ":hi" is [7, 10).
        spannableString.setSpan(name, userName.length() + 1,
            userName.length() + 2 + String.valueOf(privateCount).length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(content_span,
            userName.length() + 2 + String.valueOf(privateCount).length(), text.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    } else {
      if (hostReply) {
        SpannableStringBuilder spannableBuilder =
            createSimpleIconText(textSizePx, DrawableIds.moments_host, ":");
        // The colon just before the content is replaced by the icon group, which ends in a new
        // colon. The content stays at the end, so the same offset formula still finds its colon.
        spannableString.replace(spannableString.length() - content.length() - 1,
            spannableString.length() - content.length(), spannableBuilder);
      }
      if (isReplyPrivated) {
        SpannableStringBuilder spannableBuilder =
            createSpacedIconText(textSizePx, DrawableIds.moments_icon_private, ":");
        // Runs after the host icon is inserted, so when both flags are set the private icon sits
        // between the host icon and the colon.
        spannableString.replace(spannableString.length() - content.length() - 1,
            spannableString.length() - content.length(), spannableBuilder);
      }
      // Only the content itself is colored here; the colon stays unstyled in this branch.
      spannableString.setSpan(content_span,
          spannableString.length() - content.length(), spannableString.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // The user tap area covers '@', the name and the one character after it, whatever that
    // character became above.
    spannableString.setSpan(userClick, 0, userName.length() + 2,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannableString;
  }

  /**
   * 必须在所有标签最后使用
   */
  public final void applyLinks(SpannableStringBuilder richText) {
    //operation
    Linkify.addLinks(richText, ValidateUtils.operationTagPattern, "operation:");
    // Operation and live tags are converted before URL linking, so their replacement labels are
    // already in place. Each match is first marked as a URLSpan carrying its scheme prefix.
    Linkify.addLinks(richText, ValidateUtils.liveTagPattern, "live:");
    // The spans are collected once. Their start and end are queried inside the loop because
    // earlier replacements move later spans.
    URLSpan[] opSpans = richText.getSpans(0, richText.length(), URLSpan.class);
    for (URLSpan linkSpan : opSpans) {
      if (linkSpan.getURL().startsWith("operation:")) {
        int start = richText.getSpanStart(linkSpan);
        int end = richText.getSpanEnd(linkSpan);
        // The URLSpan is removed before its range is replaced, so it does not linger over the new
        // label.
        richText.removeSpan(linkSpan);
        SpannableStringBuilder text = createIconText(textSizePx - 4,
            DrawableIds.widget_rich_text_web, " 活动链接  ");
        // The matched tag text is swapped for an icon plus a fixed label. The new clickable range
        // is therefore start to start plus the label length, not the old end.
        richText.replace(start, end, text);

        RichClickableSpan richClickableSpan = new RichClickableSpan() {
          @Override
          public void onClick(View widget) {
            if (clickListener != null) {
              clickListener.onActivityClick((String) getTag());
            }
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
          }
        };
        String url = linkSpan.getURL();
        // The tag keeps the URL with fixed counts of characters cut from the front and back. A URL
        // shorter than 32 characters makes substring throw.
        richClickableSpan.setTag(url.substring(21, url.length() - 11));
        richText.setSpan(richClickableSpan, start, start + text.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // Checked separately from the operation case, but a span can carry only one of the two
      // prefixes, so at most one branch runs per span.
      if (linkSpan.getURL().startsWith("live:")) {
        int start = richText.getSpanStart(linkSpan);
        int end = richText.getSpanEnd(linkSpan);
        richText.removeSpan(linkSpan);

        // The live tag is replaced by a plain text label with no icon.
        richText.replace(start, end, "点此进入>>");

        RichClickableSpan richClickableSpan = new RichClickableSpan() {
          @Override
          public void onClick(View widget) {
            if (clickListener != null) {
              clickListener.onLiveClick((String) getTag());
            }
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
          }
        };
        String url = linkSpan.getURL();
        // Likewise trims fixed counts from both ends. A URL shorter than 17 characters makes
        // substring throw.
        richClickableSpan.setTag(url.substring(11, url.length() - 6));
        richText.setSpan(richClickableSpan, start, start + "点此进入>>".length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    Linkify.addLinks(richText, ValidateUtils.urlPattern, "url:");

    int fistLength = richText.length();

    // The operation and live URLSpans were already removed, so only url: spans are rewritten here.
    URLSpan[] webSpans = richText.getSpans(0, fistLength, URLSpan.class);
    for (URLSpan linkSpan : webSpans) {
      if (linkSpan.getURL().startsWith("url:")) {
        int start = richText.getSpanStart(linkSpan);
        int end = richText.getSpanEnd(linkSpan);
        richText.removeSpan(linkSpan);
        SpannableStringBuilder text = createIconText(textSizePx - 4,
            DrawableIds.widget_rich_text_web, " 网页链接  ");
        richText.replace(start, end, text);

        RichClickableSpan richClickableSpan = new RichClickableSpan() {
          @Override
          public void onClick(View widget) {
            if (clickListener != null) {
              clickListener.onWebLinkClick((String) getTag());
            }
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
          }
        };
        String url = linkSpan.getURL();
        // Only the "url:" scheme prefix is removed, leaving the matched address as the tag.
        richClickableSpan.setTag(url.substring("url:".length(), url.length()));
        richText.setSpan(richClickableSpan, start, start + text.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    // setText comes after all span edits, because the view shows whatever richText holds at this
    // point.
    setText(richText);
    // ClickableSpans receive taps through the view's movement method, so setting it is what lets
    // the spans respond.
    setMovementMethod(RichMovementMethod.getInstance());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Reset at the start of each touch so a flag left from an earlier tap cannot suppress a later
    // plain click.
    spanClick = false;
    return super.onTouchEvent(event);
  }

  @Override
  public boolean performClick() {
    // Short-circuits: when spanClick is true, super.performClick is not called and the view's
    // click listener does not fire.
    return spanClick || super.performClick();
  }

  /**
   * One callback per kind of span. Each receives the value stored in that span's tag, or the topic
   * id and name.
   */
  public interface OnRichTextClickListener {
    void onUserClick(int uid, Object user);

    void onTopicClick(int topicId, String topicName);

    void onWebLinkClick(String url);

    void onLiveClick(String linkId);

    void onActivityClick(String url);
  }

  /**
   * An inner class, so anonymous subclasses can read the enclosing view's clickListener and
   * linkColor. The tag holds the payload that each onClick passes to the listener.
   */
  public abstract class RichClickableSpan extends ClickableSpan {

    public Object tag;

    public Object getTag() {
      return tag;
    }

    public void setTag(Object tag) {
      this.tag = tag;
    }
  }
}
