/*
 * Shows a chat message as plain text. Call-status tags and messages wrapped entirely in braces are
 * first rewritten into fixed summary strings.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTextView extends TextView {

	public MessageTextView(Context context) {
		super(context);
		init();
	}
	
	public MessageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
    
	private void init(){
		
	}
	
	public void setTextCompat(String str,int mTextSize)
	{
		// Null or empty input returns early and leaves any previous text in place.
		if(TextUtils.isEmpty(str)){
			return ;
		}
		
		Pattern emotionPattern = Pattern.compile("\\[[^\\]]+\\]");
		
		// Matches only when the whole string starts with { and ends with }.
		Pattern dynamicEmotionPattern = Pattern.compile("^\\{.+\\}$");
		
		Matcher staticMatcher = emotionPattern.matcher(str);
		
		Matcher dynamicMatcher = dynamicEmotionPattern.matcher(str);
		
		
        // Only the first bracketed tag is checked. A tag not among the five below leaves the
        // string unchanged, and the brace check runs only when no bracket tag exists.
        if (staticMatcher.find()) {
            String key = staticMatcher.group();
            
            if("[取消呼叫]".equals(key)){
            	str = "[语音通话]未接通";
            }else if("[通话]".equals(key)){
            	// Keeps the text after the tag, so this tag followed by "3:15" becomes the fixed
            	// prefix plus "3:15".
            	str = "[语音通话]"+str.substring(staticMatcher.end(),str.length());
            }else if("[对方忙]".equals(key)){
            	str = "[语音通话]未接通";
            }else if("[无人接听]".equals(key)){
            	str = "[语音通话]未接通";
            }else if("[拒绝通话]".equals(key)){
            	str = "[语音通话]未接通";
            }
        }else if(dynamicMatcher.find()){
        	str = "[动态表情]";
        }
       
       setText(str);
		
	}

}
