/*
 * Turns bracketed emotion keys in a string into inline images and shows the result. Each [..]
 * match is looked up in the shared EmotionManager map. A known key gets an ImageSpan over its
 * characters, while an unknown key stays as text.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.obvenia.obvenia.model.EmotionModel;
import me.obvenia.obvenia.util.ImageUtils.EmotionManager;

public class PWTextViewCompat extends TextView
{
	/**
	 * Matches a [ followed by one or more non-] characters and a closing ], such as "[smile]" in
	 * "hi[smile]".
	 */
	private Pattern emotionPattern = Pattern.compile("\\[[^\\]]+\\]");


	private EmotionManager emotionManager = null;

	public PWTextViewCompat(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.initEmotionManager();
	}

	public PWTextViewCompat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.initEmotionManager();
	}

	public PWTextViewCompat(Context context)
	{
		super(context);

		this.initEmotionManager();
	}

	

	private void initEmotionManager()
	{
		// Every constructor sets this, so setTextCompat uses it without a null check.
		this.emotionManager = EmotionManager.getInstance(this.getContext());
	}

	@SuppressWarnings("deprecation")
	public void setTextCompat(String str,int mTextSize)
	{
		SpannableString spannableStr = new SpannableString(str);

		Matcher matcher = emotionPattern.matcher(str);

		while (matcher.find())
		{
			String key = matcher.group();

			if (this.emotionManager.getEmotionMap().containsKey(key))
			{

				EmotionModel emotion = (EmotionModel) this.emotionManager.getEmotionMap().get(key);
				

				int res_id = emotion.res_id;
				
				Drawable drawable = this.getResources().getDrawable(res_id);

				if (drawable == null) 
						
					continue;

				// Each image is drawn as a mTextSize by mTextSize square, whatever the drawable's
				// own size; 40 gives a 40x40 box.
				drawable.setBounds(0, 0, mTextSize, mTextSize);

				ImageSpan span = new ImageSpan(drawable);
				// EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the image.
				spannableStr.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		this.setText(spannableStr);
	}


}
