/*
 * Draws a string as pooled bitmaps, scaled into a box placed by canvas fractions plus pixel
 * offsets. In single-line mode the text is drawn once into a bitmap at font height. Unless
 * scrolling, it is cut with an ellipsis to fit; the bitmap slides sideways with pauses at the
 * start and end. In multi-line mode the text is word-wrapped, each visible line gets its own
 * bitmap, and the block scrolls vertically. Setters only raise flags (needsLayout, widthDirty,
 * scrollDirty), and the next draw redoes what they require, with multi-line layout optionally on
 * an AsyncTask coordinated through pendingTask and rendered.
 */
package com.valsano.perfectplayer.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valsano.perfectplayer.AppSettings;
import com.valsano.perfectplayer.ThemeColors;
import com.valsano.perfectplayer.util.BitmapPool;
import com.valsano.perfectplayer.util.CachedBitmap;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TextRenderer {

	/**
	 * Box geometry as fractions of the canvas size; the offsets below are added in pixels, so
	 * drawX = xFraction*canvasWidth + xOffset.
	 */
	private float xFraction=0f;
	private float widthFraction=0f;
	private float yFraction=0f;
	private float heightFraction=0f;
	
	private float xOffset=0f;
	private float widthOffset=0f;
	private float yOffset=0f;
	private float heightOffset=0f;
	
	private int textColor=0;	
	private String text=null;
	private boolean bold=false;
	private boolean scrolling=false;
	/**
	 * Pauses in milliseconds, compared with differences of System.currentTimeMillis; at the
	 * default of -1 the pause test passes on the first frame.
	 */
	private int pauseBeforeScroll=-1;
	private int pauseAfterScroll=-1;
	/**
	 * Single-line: horizontal offset in bitmap pixels, also negative to carry alignment.
	 * Multi-line: vertical offset in layout pixels (lineHeight units).
	 */
	private float scrollOffset=0f;
	/**
	 * Timestamps for the scroll state machine; 0 means not set.
	 */
	private long lastScrollTime=0;
	private long scrollStartTime=0;
	private long scrollEndTime=0;
	private CachedBitmap bitmap=null;
	/**
	 * Passed to BitmapPool.obtain; a positive id also makes drawing copy only the desired-width
	 * region of the bitmap.
	 */
	private int bitmapGroupId=-1;
	private int alignment=ALIGN_LEFT;
	/**
	 * The string actually drawn into the bitmap, possibly ending in an ellipsis; cleared whenever
	 * the text is set, so cached truncation is never reused across texts.
	 */
	private String lastText=null;
	private boolean truncated=false;
	private float drawX=0f;
	private float drawY=0f;
	private float drawWidth=0f;
	private float drawHeight=0f;
	private RectF bounds=new RectF();
	private RectF spareRect=null;
	private Rect srcRect=null;
	private Rect dstRect=null;
	private RectF dstRectF=null;
	/**
	 * Limits width-only truncation checks to one per CHECK_MS.
	 */
	private long lastTruncateTime=0;
	private boolean scrollDirty=false;
	private boolean widthDirty=false;
	private boolean needsLayout=false;
	private int lastCanvasWidth=0;
	private int lastCanvasHeight=0;
	/**
	 * Opacity set by the caller; any value below 1 replaces the end-of-scroll fade.
	 */
	private float alpha=1f;
	/**
	 * Multi-line row pitch as a fraction of canvas height; 0 makes drawMultiLine draw nothing.
	 */
	private float lineHeightRatio=0f;
	/**
	 * Longest line in characters, kept at least 1 because computeScroll divides by it.
	 */
	private int maxLineWidth=0;
	private int lineCount=0;
	private boolean shadow=false;
	private ArrayList<String> lines=null;
	/**
	 * Per line, whether it starts inside a brace-highlighted span.
	 */
	private boolean[] highlighted=null;
	/**
	 * Parallel to lines; null entries are lines that are off-screen or blank.
	 */
	private CachedBitmap[] lineBitmaps=null;
	private RenderTask pendingTask=null;
	/**
	 * True once a multi-line layout may be drawn; set on the drawing thread, or in
	 * RenderTask.onResult.
	 */
	private boolean rendered=false;
	private boolean async=false;
	private int mode=TextRenderer.SINGLE_LINE;
	private Paint bitmapPaint=new Paint();
	private Paint textPaint=new Paint();
	/**
	 * Written by layoutText, which may run on the task's background thread.
	 */
	Paint.FontMetrics fontMetrics=null;
	float lineHeight=0f;
	private boolean noWrap=false;
	
	public static final int SINGLE_LINE=1;
	public static final int MULTI_LINE=2;
	
	public static final int ALIGN_LEFT=0;
	public static final int ALIGN_CENTER=1;
	public static final int ALIGN_RIGHT=2;
	
	public TextRenderer() {
		
	}
	
	public TextRenderer(String text, int textColor) {
		setText(text, textColor);
	}
	
	public TextRenderer(String text, int textColor, boolean bold) {
		setTextAndStyle(text, textColor, bold);		
	}
	
	/**
	 * Measuring runs a full draw, so it also paints onto canvas; the result is the drawn text
	 * width in canvas pixels.
	 */
	public float measureWidth(Canvas canvas) {		
		return draw(canvas, null);		
	}

	/**
	 * Width of the text at a pixel size, as a fraction of canvas width: 300 px of text on a 1200
	 * px canvas gives 0.25. Empty text or a zero-width canvas gives 0.
	 */
	public float measureWidthAtSize(Canvas canvas, float textHeight) {
		float ret=0f;
		if (!TextUtils.isEmpty(text) && canvas.getWidth()>0) {
			Paint p=new Paint();
			p.setAntiAlias(true);
			p.setColor(textColor);
			p.setTypeface(Typeface.create(p.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
			p.setTextSize(textHeight);
			ret=p.measureText(text)/canvas.getWidth();
		}
		return ret;
	}
	
	/**
	 * Any mode other than the two constants draws nothing and returns 0.
	 */
	public float draw(Canvas canvas, RectF clipRect) {
		float ret=0f;
		switch (mode) {
		case SINGLE_LINE: ret=drawSingleLine(canvas, clipRect); break;
		case MULTI_LINE: ret=drawMultiLine(canvas, clipRect); break;
		}
		return ret;
	}
	
	/**
	 * Returns bitmaps to the pool and forces the next draw to lay out again. While a task is
	 * pending, lineBitmaps stay in place; the task's cancel path clears pendingTask and then calls
	 * this again to free them.
	 */
	public void releaseBitmaps() {
		if (bitmap!=null) {
			BitmapPool.release(bitmap);
			bitmap=null;
			needsLayout=true;		
		}
		if (pendingTask!=null) {
			pendingTask.cancel(true);
			needsLayout=true;
		} else if (lineBitmaps!=null) {
			for (CachedBitmap lb : lineBitmaps) {
				if (lb!=null) BitmapPool.release(lb);
				needsLayout=true;
			}
			lineBitmaps=null;
		}
	}
	
	public void setAlpha(float alpha) {
		this.alpha=alpha;		
	}
	
	private static final int CHECK_MS=3000;
	
	/**
	 * canvasWidth receives the canvas's maximum bitmap width from drawSingleLine, not the visible
	 * width.
	 */
	private void renderSingleLine(float drawHeight, int canvasWidth) {
		// A width-only change while scrolling needs no new bitmap, because scrolling text is never
		// cut to the box width.
		if (!needsLayout && !scrollDirty && scrolling && widthDirty) {
			widthDirty=false;		
		} else {
			// A width-only change without scrolling is re-checked at most once per 3000 ms. The
			// early return leaves widthDirty set, so later frames retry after the window passes.
			if (!needsLayout && !scrollDirty && !scrolling && widthDirty) {
				if (lastTruncateTime!=0 &&
					lastTruncateTime+CHECK_MS>System.currentTimeMillis()) return;
				lastTruncateTime=System.currentTimeMillis();
			}			
			
			// With an empty box nothing is rendered and the flags stay set for the next draw.
			if (drawWidth>0 && drawHeight>0) {				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(textColor);
				paint.setTypeface(Typeface.create(paint.getTypeface(), 
				bold ? Typeface.BOLD : Typeface.NORMAL));
				// The text size equals the box height; the bitmap is the font's top-to-bottom
				// extent and is later scaled to the box.
				paint.setTextSize(drawHeight);
				Paint.FontMetrics fontMetrics=paint.getFontMetrics();
				float actualHeight=fontMetrics.bottom-fontMetrics.top;
				int textWidth=0;
				int allowedWidth;
				if (scrolling) {
					allowedWidth=canvasWidth;
				} else {
					// Box width converted to bitmap pixels: drawWidth 400, drawHeight 40,
					// actualHeight 47 gives 400*47/40 = 470.
					allowedWidth=Math.round(drawWidth*actualHeight/drawHeight);
					if (allowedWidth>=canvasWidth) allowedWidth=canvasWidth;
				} 			
				String desiredText;
				boolean optimized=false;
				String t=lastText;
				truncated=false;
				if (t!=null) {					
					textWidth=Math.round(paint.measureText(t));					
					// A previous result of the bare ellipsis is kept even if it overflows, since
					// nothing shorter exists.
					if (textWidth>allowedWidth && !"\u2026".equals(t)) {
						// the previous text no longer fits, so it is computed again below
					} else {						
						// Example: text "Hello", t "Hel…"; longer becomes "Hell…", and if that
						// reaches allowedWidth, "Hel…" is still the best cut.
						if (text.equals(t)) optimized=true;
						else if (t.length()>=1) {
							// the previous text is still the longest fit if one more character does not fit
							String longer=t.substring(0, t.length()-1)
								+text.charAt(t.length()-1)
								+(text.length()>t.length() ? "\u2026" : "");						  
							if (Math.round(paint.measureText(longer))>=allowedWidth) {
								optimized=true;
								truncated=true;
							}
						}						
					}
				}
				if (optimized) {
					desiredText=t;					
				} else {
					desiredText=text;
					textWidth=Math.round(paint.measureText(desiredText));
					if (textWidth>allowedWidth) {
						truncated=true;
						// If even the ellipsis does not fit, it is drawn alone.
						desiredText="\u2026";
						float w=paint.measureText("\u2026");
						if (w<allowedWidth) {
							// interpolation search for the longest prefix that fits
							int okLen=0;
							float okW=w;
							int badLen=text.length()-1;
							desiredText=text.substring(0,badLen)+"\u2026";
							float badW=paint.measureText(desiredText);
							while (badW>okW) {
								// Guesses a length proportional to where allowedWidth lies between
								// the bounds: okLen 0, okW 20, badLen 50, badW 520, allowedWidth
								// 270 gives 0+50*250/500 = 25.
								int idx=Math.round(okLen+(badLen-okLen)*(allowedWidth-okW)/(badW-okW));
								desiredText=text.substring(0,idx)+"\u2026";
								w=paint.measureText(desiredText);
								// When the guess lands on a bound the range cannot shrink; an
								// overflowing guess steps back one character.
								if (idx==okLen || idx==badLen) {
									// we're stuck
									if (w>allowedWidth && idx>0) {
										desiredText=text.substring(0,idx-1)+"\u2026";
										w=paint.measureText(desiredText);
									}
									break;
								}
								if (w==allowedWidth) break;
								if (w<allowedWidth) {
									okW=w;
									okLen=idx;
								} else {
									badW=w;
									badLen=idx;
								}
							} 
						} 
						// Measured width of the chosen string, used to size the bitmap.
						textWidth=Math.round(w);
					}
				}
				// A new bitmap is made when layout is forced, the drawn string changed, or a
				// grouped bitmap's pinned state no longer matches scrolling. releaseBitmaps sets
				// needsLayout again, which is cleared below.
				if (needsLayout || !desiredText.equals(lastText) || 
					(bitmap!=null && bitmap.getGroupId()>0 && (scrolling!=bitmap.isPinned()))) {
					lastText=desiredText;
					releaseBitmaps();
					// compute for shadow
					float shadowOffset;
					// The shadow is offset 4.5% of the font extent right and down, and the bitmap
					// is widened by the same amount.
					if (shadow) shadowOffset=SHADOW_RATIO*actualHeight;
					else shadowOffset=0;
					if (shadow) textWidth+=Math.round(shadowOffset);
					// allocate bitmap
					int h=Math.round(actualHeight);					
					// The bitmap width and its desired width are capped at the largest width the
					// canvas can draw. The second argument is true only with a positive bitmap group
					// while scrolling.
					bitmap=BitmapPool.obtain(bitmapGroupId, 
					(bitmapGroupId>0) && scrolling, textWidth>canvasWidth ? 
					canvasWidth : textWidth, h, textWidth>canvasWidth ? 
					canvasWidth : textWidth);
					Canvas c=new Canvas(bitmap.getBitmap());
					if (shadow) {
						// draw shadow
						int col=paint.getColor();
						paint.setColor(ThemeColors.shadowColor);
						// Drawing at -top puts the font's top at y=0, so the ascent fits in the
						// bitmap.
						c.drawText(desiredText, shadowOffset, 0f-paint.getFontMetrics().top+shadowOffset, paint);
						paint.setColor(col);
					}
					// draw text
					c.drawText(desiredText, 0f, 0f-paint.getFontMetrics().top, paint);				
				}
				// Each pass restarts scrolling from the beginning, even when the bitmap was kept.
				resetScroll();
				needsLayout=false;
				scrollDirty=false;
				widthDirty=false;
			}
		}
	}
	
	private static final float SHADOW_RATIO=0.045f;
	
	/**
	 * Makes bitmaps only for lines overlapping scrollOffset..scrollOffset+visibleHeight, in layout
	 * pixels, and frees those outside. Returns false when cancelled or when no layout exists.
	 */
	private boolean renderLines(int textColor, boolean shadow, int alignment, boolean noWrap, 
	float visibleHeight, RenderTask task) {
		if (lines!=null) {
			if (lineBitmaps==null) lineBitmaps=new CachedBitmap[lineCount];
			for (int i=0; i<lineCount; i++) {
				if (task!=null && task.isCancelled()) return false;
				if ((i+1)*lineHeight<scrollOffset ||
					i*lineHeight>scrollOffset+visibleHeight) {
					// not visible, release its bitmap
					if (lineBitmaps[i]!=null) {
						BitmapPool.release(lineBitmaps[i]);
						lineBitmaps[i]=null;
					}
				} else if (lineBitmaps[i]==null && lines.get(i)!=null && 
					lines.get(i).trim().length()>0) {
					String line=lines.get(i);
					String widthStr;
					if (noWrap) widthStr=line;
					else widthStr=line.replaceAll("[{}]", "");
					float w=textPaint.measureText(widthStr);
					if (w>0 && lineHeight>0) {						
						lineBitmaps[i]=BitmapPool.obtain(bitmapGroupId, false, Math.round(w), Math.round(lineHeight), 
						Math.round(w));					
						// Each line starts in the colour its earlier lines left active.
						textPaint.setColor(highlighted[i] ? ThemeColors.highlightColor : textColor);
						float x=0f;
						float y=0f-fontMetrics.top;
						// Shadow offset is 4.5% of the line height in both directions.
						float sdwX=lineHeight*SHADOW_RATIO;
						float sdwY=sdwX;
						Canvas c=new Canvas(lineBitmaps[i].getBitmap());
						if (noWrap) {
							if (AppSettings.rightToLeft) x=textPaint.measureText(line);
							if (shadow) {
								int col=textPaint.getColor();
								textPaint.setColor(ThemeColors.shadowColor);
								c.drawText(line, AppSettings.rightToLeft ? w-x+sdwX : x+sdwX, y+sdwY, textPaint);
								textPaint.setColor(col);
							}
							c.drawText(line, AppSettings.rightToLeft ? w-x : x, y, textPaint);
						} else {
							// Splits the line at braces. Each run is drawn in the current colour,
							// then '{' switches to the highlight colour and '}' back to textColor.
							StringBuilder b=new StringBuilder();
							for (int j=0; j<line.length(); j++) {
								char ch=line.charAt(j);
								// The last character also flushes the buffer, after being appended
								// unless it is a brace.
								if (ch=='{' || ch=='}' || j==line.length()-1) {
									// flush the buffer
									if (ch!='{' && ch!='}' && j==line.length()-1) b.append(ch);
									if (b.length()>0) {
										String s=b.toString();
										// Right to left, x grows before drawing, so runs are
										// placed at w-x from the right edge toward the left.
										if (AppSettings.rightToLeft) x+=textPaint.measureText(s);
										if (shadow) {
											int col=textPaint.getColor();
											textPaint.setColor(ThemeColors.shadowColor);
											c.drawText(s, AppSettings.rightToLeft ? w-x+sdwX : x+sdwX, y+sdwY, textPaint);
											textPaint.setColor(col);
										}
										c.drawText(s, AppSettings.rightToLeft ? w-x : x, y, textPaint);
										if (!AppSettings.rightToLeft) x+=textPaint.measureText(s);
										b.setLength(0);
									}
									if (ch=='{') textPaint.setColor(ThemeColors.highlightColor);
									else if (ch=='}') textPaint.setColor(textColor);
								} else {
									b.append(ch);
								}
							}
						}
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Greedily wraps words into lines that fit drawWidth on screen, filling lines, highlighted,
	 * lineBitmaps, maxLineWidth and the shared paint metrics. drawHeight receives the canvas
	 * height and textHeight the row pitch.
	 */
	private boolean layoutText(String text, boolean bold, float lineHeightRatio, boolean noWrap,
	int drawHeight, float drawWidth, float textHeight, RenderTask task) {
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
		textPaint.setTextSize(textHeight);
		fontMetrics=textPaint.getFontMetrics();
		lineHeight=fontMetrics.bottom-fontMetrics.top;
		// Ratio of on-screen row pitch to bitmap line height, the same scale drawMultiLine
		// applies. With text size 40 and lineHeight 47 it is about 0.85, so a 500 px line takes
		// about 426 canvas pixels.
		float textFrac=drawHeight*lineHeightRatio/lineHeight;	
		if (!noWrap) {
			// Literal backslash-n sequences become newlines, and each newline gets a space before
			// it, so the tokenizer yields words that begin with a newline.
			text=text.replaceAll("\\\\n", "\n").replaceAll("\n", " \n").trim();
			StringTokenizer strtok=new StringTokenizer(text, " ");		
			String line="";
			String curWord=null;
			String curLine=null;
			lines=new ArrayList<String>();
			float lastLineMaxWidth=0f;
			boolean forceBreak=false;
			// curWord survives an iteration when it did not fit, so it is retried as the first
			// word of the next line.
			while (strtok.hasMoreTokens() || curWord!=null) {
				if (task!=null && task.isCancelled()) return false;
				if (curWord==null) {
					curWord=strtok.nextToken();
					// A word that began with a newline forces a break before it.
					if (curWord!=null && curWord.contains("\n")) forceBreak=true;
					if (curWord!=null) curWord=curWord.trim();
				}
				line+=(line.length()==0 ? "" : " ")+curWord;			
				String widthStr=line.replaceAll("[{}]", "");
				float w=textPaint.measureText(widthStr);
				lastLineMaxWidth=(w>lastLineMaxWidth ? w : lastLineMaxWidth);
				// The word fits if the line's on-screen width stays under the box width.
				if (drawWidth>textFrac*w && !forceBreak) {
					// we can add the word
					curWord=null;
					curLine=line;
				} else {
					line="";
					// A single word too wide for the box is placed on a line of its own.
					if (curLine==null) {
						lines.add(curWord);
						curWord=null;
					} else {
						lines.add(curLine);
						curLine=null;
					}				
				}
				forceBreak=false;
			}
			// Adds the final partly filled line.
			if (line.length()>0) lines.add(line);
			lineCount=lines.size();
			// compute highlighted
			highlighted=new boolean[lineCount];
			boolean current=false;
			for (int i=0; i<lineCount; i++) {
				highlighted[i]=current;
				if (lines.get(i)!=null) {
					for (int j=lines.get(i).length()-1; j>=0; j--) {
						if (lines.get(i).charAt(j)=='}') {
							current=false;
							break;
						} else if (lines.get(i).charAt(j)=='{') {
							current=true;
							break;
						}
					}
				}
			}
			lineBitmaps=new CachedBitmap[lineCount];
			// compute the longest line length in characters
			maxLineWidth=0;
			for (int i=0; i<lineCount; i++) {
				int l=lines.get(i).replaceAll("[{}]", "").length();
				if (l>maxLineWidth) maxLineWidth=l;
			}
			maxLineWidth++;
			return true;
		} else {
			// Without wrapping, lines split only at newlines; StringTokenizer skips empty tokens,
			// so blank lines vanish.
			StringTokenizer strtok=new StringTokenizer(text, "\n");
			lines=new ArrayList<String>();
			maxLineWidth=1;
			while (strtok.hasMoreTokens()) {
				String line=strtok.nextToken();
				lines.add(line);
				if (line!=null && line.length()>maxLineWidth) maxLineWidth=line.length();
			}
			lineCount=lines.size();
			highlighted=new boolean[lineCount];
			for (int i=0; i<highlighted.length; i++) {
				highlighted[i]=false;
			}
			lineBitmaps=new CachedBitmap[lineCount];
			return true;
		}
	}
	
	/**
	 * Returns visible height in layout pixels, the layout-to-canvas scale and a fade alpha. With
	 * dryRun it only computes them and leaves the scroll state alone.
	 */
	private float[] computeScroll(float lineHeightRatio, int canvasHeight, float drawHeight, boolean dryRun) {
		// Example: 10 lines, ratio 0.05, canvas 1080 gives totalHeight 540; lineHeight 63 gives
		// content 630, scale 0.857, and a 270 px box shows 315 layout pixels.
		float totalHeight=lineCount*lineHeightRatio*canvasHeight;
		// Longer lines scroll more slowly: 1080*0.05/40/35 is about 0.039 layout pixels per ms.
		final float scrollPerMs=canvasHeight*lineHeightRatio/maxLineWidth/35f;
		float contentHeight;
		if (lineHeight!=0f && lines!=null && lines.size()!=0) contentHeight=lineHeight*lines.size();
		else contentHeight=1f;
		final float vScale=totalHeight/contentHeight;
		float visibleHeight=drawHeight/vScale;
		float alpha=1f;
		if (!dryRun) {
			// When the whole block fits the box, it stays at the top.
			if (drawHeight>=totalHeight) {
				scrollOffset=0f;
			} else if (scrolling) {
				long now=System.currentTimeMillis();
				// Offset 0 is the wait-at-top state; after the pause the offset jumps to 0.1 to
				// leave it.
				if (scrollOffset==0f) {
					lastScrollTime=0;
					if (scrollStartTime==0) scrollStartTime=now;
					if (now-scrollStartTime>pauseBeforeScroll) {
						scrollStartTime=0;
						scrollOffset=0.1f;
					}
				} else if (scrollEndTime>0 || scrollOffset+visibleHeight>=contentHeight) {
					// EOF is visible					
					if (scrollEndTime==0) scrollEndTime=now;
					if (now-scrollEndTime>pauseAfterScroll) {
						scrollEndTime=0;
						scrollOffset=0f;
					}
					// Fades over the last 500 ms of the end pause: with a 3000 ms pause, 2750 ms
					// elapsed gives 0.5.
					if (this.alpha==1f && now-scrollEndTime>pauseAfterScroll-500) {
						alpha=-(now-scrollEndTime-pauseAfterScroll)/500f;
						if (alpha<0f) alpha=0f;
						else if (alpha>1f) alpha=1f;
					}
				} else {
					// scroll in progress
					if (lastScrollTime==0) scrollOffset+=0.1;
					else scrollOffset+=scrollPerMs*(now-lastScrollTime);				
					// Clamps at the end and starts the end pause.
					if (scrollOffset+visibleHeight>contentHeight) {
						scrollOffset=contentHeight-visibleHeight;
						scrollEndTime=now;
					}
					lastScrollTime=now;
				}
			} else {
				scrollOffset=0f;
			}
		}
		return new float[] { visibleHeight, vScale, alpha };
	}
	
	private float drawSingleLine(Canvas canvas, RectF clipRect) {
		float ret=0f;
		
		if (text==null || text.length()==0) {
			// nothing to draw
		} else {
			int cW=canvas.getWidth();
			int cH=canvas.getHeight();
			// A height change forces a re-render here, because the bitmap is drawn at the box
			// height. A width-only change just re-checks truncation, as in setFractions.
			if (cH!=lastCanvasHeight) {
				lastCanvasHeight=cH;
				needsLayout=true;
			} else if (cW!=lastCanvasWidth) {
				widthDirty=true;
			}
			lastCanvasWidth=cW;
			drawX=xFraction*cW+xOffset;
			drawY=yFraction*cH+yOffset;
			drawWidth=widthFraction*cW+widthOffset;
			drawHeight=heightFraction*cH+heightOffset;
			bounds.set(drawX, drawY, drawX+drawWidth, drawY+drawHeight);
			if (needsLayout || scrollDirty || widthDirty) {
				int maxWidth=canvas.getMaximumBitmapWidth();
				renderSingleLine(drawHeight, maxWidth);
			}
			if (bitmap==null) {
				// nothing to draw
			} else {
				// scale maps bitmap pixels to the box; limWidth is the box width in bitmap pixels.
				float scale=drawHeight/bitmap.getHeight();
				float limWidth=drawWidth/scale;
				float alphaFade=1f;
				float offsetRTL=0f;
				// When the bitmap fits, alignment shifts it by a negative offset. limWidth 500 and
				// desired width 300 with ALIGN_RIGHT give -200, drawn 200*scale px to the right.
				if (limWidth>=bitmap.getDesiredWidth()) {
					scrollOffset=0f;
					if (!truncated) {
						// apply the horizontal alignment
						if (alignment==ALIGN_RIGHT) {
							scrollOffset=-(limWidth-bitmap.getDesiredWidth());
						} else if (alignment==ALIGN_CENTER) {
							scrollOffset=-(limWidth-bitmap.getDesiredWidth())/2f;
						}
					} else {
						if (AppSettings.rightToLeft) {
							scrollOffset=-(limWidth-bitmap.getDesiredWidth());
						}	
					}
				} else {
					if (scrolling) {
						// Horizontal speed is 0.3% of bitmap height per ms: a 47 px bitmap moves
						// about 0.141 px per ms.
						final double scrollPerMs=bitmap.getHeight()*0.003;
						long now=System.currentTimeMillis();
						if (scrollOffset==0f) {
							lastScrollTime=0;
							if (scrollStartTime==0) scrollStartTime=now;
							if (now-scrollStartTime>pauseBeforeScroll) {
								scrollStartTime=0;
								scrollOffset=0.1f;
							}
						} else if (scrollEndTime>0 || scrollOffset+limWidth>=bitmap.getDesiredWidth()) {
							// EOF is visible					
							if (scrollEndTime==0) scrollEndTime=now;
							if (now-scrollEndTime>pauseAfterScroll) {
								scrollEndTime=0;
								scrollOffset=0f;
							}
							if (alpha==1f && now-scrollEndTime>pauseAfterScroll-500) {
								alphaFade=-(now-scrollEndTime-pauseAfterScroll)/500f;
								if (alphaFade<0f) alphaFade=0f;
								else if (alphaFade>1f) alphaFade=1f;
							}
						} else {
							// scroll in progress
							if (lastScrollTime==0) scrollOffset+=0.1f;
							else scrollOffset+=scrollPerMs*(now-lastScrollTime);				
							if (scrollOffset+limWidth>bitmap.getDesiredWidth()) {
								scrollOffset=bitmap.getDesiredWidth()-limWidth;
								scrollEndTime=now;
							}
							lastScrollTime=now;
						}
					} else {
						scrollOffset=0f;
					}
					if (AppSettings.rightToLeft) {
						// Right to left, the view starts at the bitmap's right end and
						// scrollOffset moves it leftward.
						offsetRTL=bitmap.getDesiredWidth()-limWidth;
					}
				}
				bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
				canvas.save();
				// set the clipping rectangle (intersect it with the own-drawn bounds)
				if (clipRect!=null) canvas.clipRect(clipRect);
				canvas.clipRect(bounds);
				// draw the text
				bitmapPaint.setAlpha(Math.round(255f*(alpha<1f ? alpha : alphaFade)));
				if (offsetRTL>0) canvas.translate(drawX-(offsetRTL-scrollOffset)*scale, drawY);
				else canvas.translate(drawX-scrollOffset*scale, drawY);
				canvas.scale(scale, scale);
				// Ungrouped bitmaps are drawn whole; grouped ones copy only 0..desiredWidth by
				// height.
				if (bitmap.getGroupId()<=0) {
					canvas.drawBitmap(bitmap.getBitmap(), 0f, 0f, bitmapPaint);
				} else {
					if (srcRect==null) srcRect=new Rect();
					srcRect.set(0, 0, bitmap.getDesiredWidth(), bitmap.getHeight());
					if (dstRect==null) dstRect=new Rect();
					dstRect.set(srcRect);
					canvas.drawBitmap(bitmap.getBitmap(), srcRect, dstRect, bitmapPaint);
				}
				canvas.restore();
				// Drawn width in canvas pixels, the value measureWidth reports.
				ret=bitmap.getDesiredWidth()*scale;
			}
		}			
		return ret;
	}
	
	private float drawMultiLine(Canvas canvas, RectF clipRect) {		
		float ret=0f;
		
		if (text==null || text.length()==0 || lineHeightRatio==0f) {
			// do nothing
		} else {
			// Any canvas size change redoes the whole wrap, unlike single-line mode.
			if (canvas.getHeight()!=lastCanvasHeight ||
				canvas.getWidth()!=lastCanvasWidth) {
				lastCanvasHeight=canvas.getHeight();
				lastCanvasWidth=canvas.getWidth();
				needsLayout=true;
			}
			drawX=xFraction*canvas.getWidth()+xOffset;
			drawY=yFraction*canvas.getHeight()+yOffset;
			drawWidth=widthFraction*canvas.getWidth()+widthOffset;
			drawHeight=heightFraction*canvas.getHeight()+heightOffset;
			if (needsLayout) {
				// If layout is needed again while a task runs, the task is cancelled. Its cancel
				// path clears pendingTask and sets needsLayout, so a later draw starts a fresh
				// task.
				if (async) {
					if (pendingTask==null) {
						releaseBitmaps();
						// Values are captured now; setter calls after this point do not affect the
						// running layout.
						pendingTask=new RenderTask(text, 
						textColor, bold, lineHeightRatio, shadow, alignment, noWrap, 
						canvas.getHeight(), drawWidth, drawHeight, lineHeightRatio*canvas.getHeight());
						pendingTask.execute();
					} else {
						// cancel pending task
						pendingTask.cancel(true);
						rendered=false;						
					}
				} else {
					// layout on the drawing thread
					releaseBitmaps();
					layoutText(text, bold, lineHeightRatio, noWrap, canvas.getHeight(), 
					drawWidth, lineHeightRatio*canvas.getHeight(), null);
					resetScroll();
					needsLayout=false;
					rendered=true;
				}
			} 
			if (!rendered) {
				// nothing to draw
			} else {
				float[] scroll=computeScroll(lineHeightRatio, canvas.getHeight(), drawHeight, false);
				bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
				canvas.save();
				bounds.set(drawX, drawY, drawX+drawWidth, drawY+drawHeight);
				// set the clipping rectangle (intersect it with the own-drawn bounds)
				if (clipRect!=null) canvas.clipRect(clipRect);
				canvas.clipRect(bounds);
				// render the visible lines, then draw all the bitmaps		
				renderLines(textColor, shadow, alignment, noWrap, scroll[0], null);
				bitmapPaint.setAlpha(Math.round(255f*(alpha<1f ? alpha : scroll[2])));
				float scale=scroll[1];
				canvas.scale(scale, scale);
				int textWidth=0;
				if (lineBitmaps!=null) {
					for (int i=0; i<lineBitmaps.length; i++) {
						if (lineBitmaps[i]!=null) {
							if (lineBitmaps[i].getDesiredWidth()>textWidth)	textWidth=lineBitmaps[i].getDesiredWidth();
							float relOffsetX=0f;
							// Centering shifts a line by half the spare width in layout pixels;
							// right to left shifts by all of it.
							if (alignment==ALIGN_CENTER) relOffsetX=-(drawWidth/scale-lineBitmaps[i].getDesiredWidth())/2f;
							else if (AppSettings.rightToLeft) relOffsetX=-(drawWidth/scale-lineBitmaps[i].getDesiredWidth());
							if (lineBitmaps[i].getGroupId()<=0) {
								// Row i's top is drawY + i*pitch in canvas pixels, divided by
								// scale into layout pixels, minus the scroll offset.
								canvas.drawBitmap(lineBitmaps[i].getBitmap(), drawX/scale-relOffsetX, 
									(drawY+i*lineHeightRatio*canvas.getHeight())/scale-scrollOffset, bitmapPaint);	
							} else {
								if (srcRect==null) srcRect=new Rect();
								srcRect.set(0, 0, lineBitmaps[i].getDesiredWidth(), lineBitmaps[i].getHeight());
								if (dstRectF==null) dstRectF=new RectF();
								dstRectF.left=drawX/scale-relOffsetX;
								dstRectF.top=(drawY+i*lineHeightRatio*canvas.getHeight())/scale-scrollOffset;
								dstRectF.right=dstRectF.left+srcRect.right;
								dstRectF.bottom=dstRectF.top+srcRect.bottom;
								canvas.drawBitmap(lineBitmaps[i].getBitmap(), srcRect, dstRectF, bitmapPaint);	
							}
						}
					}
				}
				canvas.restore();
				// Widest drawn line in canvas pixels.
				ret=textWidth*scale;
			}
		}
		return ret;
	}
	
	private void resetScroll() {
		scrollOffset=0; 
		lastScrollTime=0;
		scrollStartTime=0;
		scrollEndTime=0;
	}
	
	/**
	 * x and y never force a re-render. In single-line mode a height change re-renders and a
	 * width-only change just re-checks truncation; in multi-line mode either change forces a new
	 * wrap.
	 */
	public void setFractions(float xFraction, float yFraction, float widthFraction, float heightFraction) {
		switch (mode) {
		case SINGLE_LINE:
			if (this.heightFraction!=heightFraction) needsLayout=true;
			else if (this.widthFraction!=widthFraction) widthDirty=true;
			break;
		case MULTI_LINE:
			if (this.heightFraction!=heightFraction || this.widthFraction!=widthFraction) {
				needsLayout=true;
			}			
			break;
		}
		this.xFraction=xFraction;
		this.widthFraction=widthFraction;
		this.yFraction=yFraction;
		this.heightFraction=heightFraction;
	}
	
	public void setMode(int mode) {
		if (this.mode!=mode) {
			this.mode=mode;
			needsLayout=true;
		}
	}
	
	public void setText(String text, int textColor) {
		setTextAndStyle(text, textColor, false);
	}
	
	/**
	 * Changing text, colour or boldness forces layout; lastText is cleared regardless, so
	 * truncation always starts fresh.
	 */
	public void setTextAndStyle(String text, int textColor, boolean bold) {		
		if ((this.text==null ? text!=null : !this.text.equals(text)) ||
			this.textColor!=textColor || 
			this.bold!=bold) needsLayout=true;
		this.text=text;
		lastText=null;
		this.textColor=textColor;
		this.bold=bold;		
	}
	
	public void setShadow(boolean shadow) {
		this.shadow=shadow;
	}
	
	/**
	 * Only a change of scrolling in single-line mode marks scrollDirty; pause changes take effect
	 * without re-rendering.
	 */
	public void setScroll(boolean scrolling, int pauseBeforeScroll, int pauseAfterScroll) {
		if (this.scrolling!=scrolling || this.pauseBeforeScroll!=pauseBeforeScroll ||
			this.pauseAfterScroll!=pauseAfterScroll) {
			// did the scroll state change?
			if (this.scrolling!=scrolling && mode==SINGLE_LINE) scrollDirty=true;
			this.scrolling=scrolling;
			this.pauseBeforeScroll=pauseBeforeScroll;
			this.pauseAfterScroll=pauseAfterScroll;
			// With a task pending, the scroll state is left alone because the task resets it
			// itself.
			if (!scrolling && pendingTask==null) {
				resetScroll();
			}
		}
	}
	
	/**
	 * Fraction of the default paint's line extent that lies below the baseline; metrics scale with
	 * size, so the ratio holds at any size.
	 */
	public float getBaselineRatio() {
		Paint.FontMetrics fm=new Paint().getFontMetrics();
		return fm.bottom/(fm.bottom-fm.top);
	}
	
	public void setLineHeightRatio(float lineHeightRatio) {
		if (this.lineHeightRatio!=lineHeightRatio) {
			this.lineHeightRatio=lineHeightRatio;
			needsLayout=true;
		}
	}
	
	public void setOffsets(float xOffset, float yOffset, float widthOffset, float heightOffset) {
		this.xOffset=xOffset;
		this.widthOffset=widthOffset;
		this.yOffset=yOffset;
		this.heightOffset=heightOffset;
	}
	
	/**
	 * The group id only changes while no bitmaps are held; otherwise the call is ignored.
	 */
	public void setBitmapGroupId(int bitmapGroupId) {
		if (bitmap==null && lineBitmaps==null) {
			this.bitmapGroupId=bitmapGroupId;
			needsLayout=true;
		}
	}
	
	public void setAsync(boolean async) {
		this.async=async;
	}
	
	/**
	 * Alignment is applied at draw time, so no re-render is needed.
	 */
	public void setAlignment(int alignment) {
		this.alignment=alignment;
	}
	
	/**
	 * Runs layoutText and the first renderLines pass off the drawing thread, writing the outer
	 * renderer's layout fields. drawMultiLine draws them only after rendered is set.
	 */
	private class RenderTask extends AsyncTask<Void,Void,Boolean> {

		  private String text;
		  private int textColor;
		  private boolean bold;
		  private float ratio;
		  private boolean shadow;
		  private int alignment;
		  private boolean noWrap;
		  private int canvasHeight;
		  private float maxWidth;
		  private float height;
		  private float textSize;
		    
		  public RenderTask(String text, 
		  int textColor, boolean bold, float ratio, boolean shadow,
		  int alignment, boolean noWrap, int canvasHeight, 
		  float maxWidth, float height, float textSize) {
		    this.text=text;
		    this.textColor=textColor;
		    this.bold=bold;
		    this.ratio=ratio;
		    this.shadow=shadow;
		    this.alignment=alignment;
		    this.noWrap=noWrap;
		    this.canvasHeight=canvasHeight;
		    this.maxWidth=maxWidth;
		    this.height=height;
		    this.textSize=textSize;
		  }
		  
		  /**
		   * AsyncTask runs this on the thread calling execute, before it returns, so the next draw
		   * does not start another task.
		   */
		  @Override
		  protected void onPreExecute() {
			// reset values
			rendered=false;
			needsLayout=false;
		  }

		  @Override
		  protected Boolean doInBackground(Void... params) {
		    // After resetScroll, a dry-run scroll gives the visible height of the first screen.
		    if (!layoutText(text, bold, ratio, noWrap, canvasHeight, maxWidth, textSize, this)) {
		      return false;
		    } else {
		      // reset scroll
		      resetScroll();
		      // render the visible lines
		      return renderLines(textColor, shadow, alignment, noWrap, 
		        computeScroll(ratio, canvasHeight, height, true)[0], this);
		    }
		  }
		  
		  /**
		   * A true result marks the layout drawable, and clearing pendingTask lets a later
		   * relayout start a task.
		   */
		  protected void onResult(Boolean result) {
			  // called from onPostExecute
			  if (isCancelled()) discard(result);
			  if (result) rendered=true;
			  pendingTask=null;
		  }
		  
		  /**
		   * Clears pendingTask first, so releaseBitmaps frees lineBitmaps instead of cancelling
		   * again.
		   */
		  protected void discard(Boolean result) {
			  pendingTask=null;
			  // release all bitmaps
			  releaseBitmaps();
		  }
		  
		  @Override
		  protected void onPostExecute(Boolean result) {
			onResult(result);
		  }
		  
		  @Override
		  protected void onCancelled(Boolean result) {
			discard(result);
		  }
	}
	
}
