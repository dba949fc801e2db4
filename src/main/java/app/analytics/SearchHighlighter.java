/*
 * Gives enabled category filter names a translucent yellow background where they occur, either
 * across the whole text or inside a short excerpt cut around the first hit.
 */
package app.analytics;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import app.sales.CategoryFilter;

import java.util.List;
import java.util.Locale;

public abstract class SearchHighlighter {
	
	public static Spannable highlightMatches(List<CategoryFilter> filters, String snippet, boolean isSnippet) {
		Spannable spn = new SpannableString(snippet);
		for(int i = 0; i < filters.size(); i++) {
			if(filters.get(i).enabled) {				
				String str = filters.get(i).name.toLowerCase(Locale.US);
				String snippetLower = snippet.toLowerCase(Locale.US);
				int startIndex = snippetLower.indexOf(str);
	
				if(startIndex != -1) { // matches
					// In excerpt mode the first matching filter wins: the excerpt replaces the
					// text, the name is searched again inside it, and the method returns with that
					// single highlight.
					if(isSnippet) {
						String localSnippet = snippetAround(snippet, startIndex);
						startIndex = localSnippet.toLowerCase(Locale.US).indexOf(str);
						spn = new SpannableString(localSnippet);
					}
					int opacity = 136;
					int yellow = Color.argb(opacity, 255, 255, 0);
					// If the name runs past the excerpt's end, the search returns -1 and setSpan
					// throws, so the excerpt is returned unmarked.
					try {
						spn.setSpan(new BackgroundColorSpan(yellow), startIndex, startIndex+str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);					
					}
					catch(Exception e) {
					}
					
					if(isSnippet) {
						return spn;
					}
				}
			}
		}
		
		return spn;
	}

	
	public static String snippetAround(String snippet, int startIndex) {
		// The window starts 12 characters before the match and spans up to 120, so a hit at 50 in
		// 300 characters keeps 38 to 158, with ellipses on both sides.
		int cutStart = Math.max(0, startIndex-3*4);
		int cutEnd;
		int cutLen = 30*4;
		if(snippet.length() - cutStart > cutLen)
			cutEnd = cutStart + cutLen;
		else
			cutEnd = snippet.length();
	
		String s2 = snippet;
		try {
			s2 = "... " + snippet.substring(cutStart, cutEnd);
		}
		catch(Exception e) {
		}
		
		if(cutEnd-cutStart >= cutLen) {
			s2 += " ...";
		}
		
		return s2;
	}
}
