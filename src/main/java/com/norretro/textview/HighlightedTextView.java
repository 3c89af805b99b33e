/*
 * Shows text with a keyword coloured, shortening text that is too wide so the keyword stays in
 * view. setHighlightText stores the text, keyword and colour, clears adjusted and requests layout.
 * The next onMeasure records the width and runs ellipsizeText once. ellipsizeText either picks an
 * ellipsize mode from where the keyword sits or cuts the left side itself, then hands the text to
 * highlightKeyword, which sets the spanned text. The adjusted flag keeps later measure passes from
 * processing the text again until new text arrives.
 */
package com.norretro.textview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 匹配关键字后高亮显示，文本超出可用宽度时根据关键字位置进行省略处理
 */
public class HighlightedTextView extends TextView {
	/**
	 * True once the current text has been processed; setHighlightText resets it.
	 */
	boolean adjusted = false;
	private String keyword;
	private String fullText;
	private int availableWidth;
	private int highlightColor;

	public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HighlightedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows text with each occurrence of keyword in the given colour; text too wide for the view is
	 * ellipsized so that the keyword stays visible.
	 */
	public void setHighlightText(String text, String keyword, int color) {
		this.fullText = text;
		this.keyword = keyword;
		this.highlightColor = color;
		adjusted = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (fullText != null) {
			// Taken from the spec size whatever its mode, and refreshed on every pass, even after
			// the text is processed.
			availableWidth = MeasureSpec.getSize(widthMeasureSpec);
			if (!adjusted) {
				ellipsizeText();
				adjusted = true;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 超出最大可用宽度则进行省略处理
	 */
	public void ellipsizeText() {
		// When the whole text fits, only highlighting runs.
		final int fullWidth = measureWidth(fullText);
		if (availableWidth < fullWidth) {
			final int keyWidth = measureWidth(keyword);
			final int startIndex = fullText.indexOf(keyword);
			// 关键字匹配且不在开头处
			if (startIndex > 0 && keyWidth > 0) {
				String leftText = fullText.substring(0, startIndex);
				String rightText = fullText.substring(startIndex + keyword.length(),
						fullText.length());
				final int leftWidth = measureWidth(leftText);
				final int rightWidth = measureWidth(rightText);
				// If the keyword fits together with everything to its left, only the right side is
				// cut. If the right side plus the keyword also overflows, the left side is cut by
				// hand to centre the keyword. Otherwise only the left side overflows, so the start
				// is truncated.
				if (leftWidth + keyWidth < availableWidth) {
					// 关键字右侧超出
					setEllipsize(TextUtils.TruncateAt.END);
				} else if (rightWidth + keyWidth >= availableWidth) {
					// 关键字居中，左右两侧不能正确显示
					setEllipsize(TextUtils.TruncateAt.END);
					// Width of left text to drop. Example: availableWidth 300, keyWidth 40,
					// leftWidth 400 gives 400 - 130 = 270. The first prefix at least 270 wide sets
					// the cut index. If no prefix reaches that width, position stays 0 and nothing
					// is cut.
					int leftAvailableWidth = leftWidth - ((availableWidth - keyWidth) / 2);
					int position = 0;
					for (int i = 0; i < leftText.length(); i++) {
						String drawText = leftText.substring(0, i);
						int canDraw = (int) getPaint().measureText(drawText);
						if (canDraw >= leftAvailableWidth) {
							position = i;
							break;
						}
					}
					// This replaces fullText with the shortened text and its "..." prefix.
					fullText = "..."
							+ fullText.substring(position, fullText.length());
				} else {
					// 关键字左侧超出
					setEllipsize(TextUtils.TruncateAt.START);
				}
			}
		}
		// Runs on the text as possibly shortened above.
		highlightKeyword(fullText, keyword);
	}

	private void highlightKeyword(String fullText, String keyword) {
		// For an all-ASCII-letter keyword, the search runs over a lowercased copy of the text. Its
		// indices line up with the original because lowercasing keeps the length.
		SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
		// 关键字全为英文字母时转为小写
		String searchText = (keyword != null && keyword.matches("[A-Za-z]+"))
				? toLowerAsciiText(fullText) : fullText;
		// Lowercased only if every character is an ASCII letter; otherwise unchanged, so "Abc"
		// matches "xABCx" at index 1, but "A1" matches case-sensitively.
		keyword = toLowerAsciiLetters(keyword);
		int index = -1;
		int fromPos = 0;
		// Spans every non-overlapping occurrence; an empty keyword spans nothing.
		while (!TextUtils.isEmpty(keyword) && (index = searchText.indexOf(keyword, fromPos)) != -1) {
			// Resuming after the match keeps spans non-overlapping: "aa" in "aaaa" spans 0–2 and
			// 2–4.
			fromPos = index + keyword.length();
			sb.setSpan(new ForegroundColorSpan(highlightColor), index, fromPos,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sb);
	}

	private int measureWidth(String s) {
		return (int) getPaint().measureText(s);
	}

	private String toLowerAsciiText(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 'A' && chars[i] <= 'Z') {
				// Adding 32 maps 'A'–'Z' onto 'a'–'z'; other characters and the length stay as
				// they are.
				chars[i] = (char) (chars[i] + 32);
			}
		}
		return new String(chars);
	}

	/**
	 * Returns a null or empty input as is.
	 */
	private String toLowerAsciiLetters(String inputStr) {
		if (TextUtils.isEmpty(inputStr)) {
			return inputStr;
		}
		int len = inputStr.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char ch = inputStr.charAt(i);
			if (ch >= 'a' && ch <= 'z') {
				sb.append(ch);
			} else if (ch >= 'A' && ch <= 'Z') {
				sb.append((char) (ch + 32));
			} else {
				return inputStr;
			}
		}
		return sb.toString();
	}
}
