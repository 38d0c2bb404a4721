/*
 * Shows timestamped lyrics as one tall, centered column inside a ScrollView, highlights the
 * current line and scrolls to it as playback moves. loadLyric reads a lyric file, works out its
 * charset, parses bracketed time tags into entries sorted by start time, and stores them in
 * lyricLines under keys 0..n-1 with their wrapped rows. updateLineForTime picks the current line
 * from a play position, and onDraw draws every row and smooth-scrolls to that line unless the user
 * is touching. setScrollView must come after loadLyric: it keeps the ScrollView and sizes the view
 * through calculateHeight only when timed lyrics are loaded. The flags userTouching and
 * suppressScroll are set by touch and scroll events and cleared by delayed handler messages.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class LyricView extends View implements View.OnScrollChangeListener {

    /**
     * hasLyric is set as soon as the file exists. hasTimestamps is set only once at least one time
     * tag has been parsed.
     */
    private boolean hasLyric = false;
    private boolean hasTimestamps = false;
    /**
     * While set, shouldUpdateLine refuses to scroll so the user's own scrolling is not fought.
     */
    private boolean userTouching = false;
    /**
     * Set while drawLyrics' own smoothScrollTo runs, so onScrollChange does not take that scroll
     * for a user gesture.
     */
    private boolean suppressScroll = false;
    private boolean autoScroll = true;
    /**
     * Keys run 0..n-1 in start-time order, which lets drawLyrics and calculateHeight look lines up
     * by loop index.
     */
    private TreeMap<Integer, LyricData> lyricLines = null;
    /**
     * Line last scrolled to. Starting at -1 means the first drawn line always triggers a scroll.
     */
    private int lastLine = -1;
    /**
     * Only the first real height is kept, so calculateHeight keeps using it after later size
     * changes.
     */
    private int viewHeight = -1;


    private float centerX;
    /**
     * Baseline of the first lyric row, and also the offset subtracted when scrolling to a line.
     */
    private float startCenterY = -1;
    /**
     * Written during drawing; holds the baseline of the last wrapped row of the current line.
     */
    private float currentLineY;

    private int currentLine = -1;
    /**
     * Smallest average glyph width seen in any loaded line. MAX_VALUE means nothing has been
     * measured yet. loadLyric only lowers it and wrapText only raises it to minTextWidth, so it
     * carries over from one file to the next.
     */
    private int maxCharWidth = Integer.MAX_VALUE;
    private int minTextWidth = 15;
    private int maxTextWidth;
    private int lineSpacing;

    private Paint titlePaint, currentLinePaint, otherLinePaint;
    private Runnable scrollRunnable = null;

    private ScrollView scrollView;

    public LyricView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public LyricView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }


    /**
     * Message 2 ends the touching state and message 3 ends scroll suppression. Both are sent with
     * a one-second delay after a scroll.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    userTouching = false;
                    break;
                case 3:
                    suppressScroll = false;
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onDraw(Canvas canvas) {
        // Three states: no file, a file with no usable time tags, and timed lyrics.
        if (!hasLyric) {
            drawPlaceholder(canvas, getResources().getString(R.string.no_lrc_str), centerX, startCenterY);
        } else if (!hasTimestamps) {
            drawMessage(canvas, getResources().getString(R.string.no_lrc_str), centerX, startCenterY);
        } else {
            try {
                // Any drawing failure is swallowed, so the frame just stays partly drawn.
                drawLyrics(canvas, currentLine, startCenterY);
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("LyricView", "onSizeChange: " + w + " : " + h);
        // A height of 0 or 1 is not taken as laid out yet.
        if (getHeight() > 1) {
            if (viewHeight < 0) {
                viewHeight = getHeight();
            }
        }
        // Every paint uses Align.CENTER, so text is drawn around this x.
        centerX = w * 0.5f;
    }


    /**
     * Grows the view to fit every wrapped row. It needs layout params from a parent already set.
     */
    private void updateHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int cueHeight = calculateHeight();
        layoutParams.height = cueHeight;
        setLayoutParams(layoutParams);
        invalidate();
    }

    public boolean getHasLyric() {
        return hasLyric;
    }

    /**
     * Attributes are read from the styleable by raw index. Each of the three paints gets its own
     * size and color, with white and 10 px as defaults.
     */
    public void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
        lyricLines = new TreeMap<>();

        lineSpacing = a.getDimensionPixelSize(2, 0);
        minTextWidth =
                getResources().getDimensionPixelSize(R.dimen.music_card_lrc_min_text_width);


        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(a.getDimensionPixelSize(7, 10));
        titlePaint.setColor(a.getColor(6, 0xFFFFFFFF));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        Typeface titleTypeFace =
                Typeface.create(getResources().getString(R.string.font_family_medium), Typeface.NORMAL);
        titlePaint.setTypeface(titleTypeFace);

        maxTextWidth = a.getDimensionPixelSize(3, 0);
        startCenterY = a.getDimensionPixelSize(8, 0);//歌词可以自动滚动，可以自己用setStartCenterY方法设置

        otherLinePaint = new Paint();
        otherLinePaint.setAntiAlias(true);
        otherLinePaint.setTextSize(a.getDimensionPixelSize(5, 10));
        otherLinePaint.setColor(a.getColor(4, 0xFFFFFFFF));
        otherLinePaint.setTextAlign(Paint.Align.CENTER);
        final Typeface otherTypeFace = Typeface.create(getResources().getString(R.string.font_family_light), Typeface.NORMAL);
        otherLinePaint.setTypeface(otherTypeFace);

        currentLinePaint = new Paint();
        currentLinePaint.setAntiAlias(true);
        currentLinePaint.setColor(a.getColor(0, 0xFFFFFFFF));
        currentLinePaint.setTextSize(a.getDimensionPixelSize(1, 10));
        currentLinePaint.setTextAlign(Paint.Align.CENTER);
        currentLinePaint.setFakeBoldText(true);

        a.recycle();


        // The current line reuses the title typeface on top of fake bold.
        currentLinePaint.setTypeface(titleTypeFace);

        // Posted one second after the finger lifts. It ends the touching state and scrolls back to
        // the current line with the same 20 px offset as drawLyrics.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoScroll) {
                    userTouching = false;
                    if (scrollView != null) {
                        scrollView.smoothScrollTo((int) centerX, (int) (currentLineY - startCenterY - 20));
                    }
                }
            }
        };
    }


    public float getStartCenterY() {
        return startCenterY;
    }

    public void setStartCenterY(float startCenterY) {
        this.startCenterY = startCenterY;
    }


    /**
     * Without timed lyrics the ScrollView is not kept, so no auto-scrolling happens later. The
     * height is then a fixed dimension.
     */
    public void setScrollView(ScrollView scrollView) {
        if (hasLyric && hasTimestamps) {
            this.scrollView = scrollView;
            updateHeight();
        } else {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.music_lyric_width);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Negative lines clamp to 0. The view redraws only when the line really changes, and nothing
     * happens before a lyric is loaded.
     */
    public void setCurrentLine(int cLine) {
        if (hasLyric) {
            if (currentLine != cLine) {
                if (cLine < 0) {
                    currentLine = 0;
                } else {
                    currentLine = cLine;
                }
                invalidate();
            }
        }
    }

    private void drawPlaceholder(Canvas canvas, String text, float startX,float startY) {
        canvas.drawText(text, startX, startY, titlePaint);
    }

    private void drawMessage(Canvas canvas, String text, float startX,float startY) {
        canvas.drawText(text, startX, startY, titlePaint);
    }

    private void drawLyrics(Canvas canvas, int cLine, float startY) {
        if (lyricLines == null || lyricLines.isEmpty() || cLine < 0) {
            drawMessage(canvas, getResources().getString(R.string.no_lrc_str), centerX, startY);
            return;
        }
        int lines = lyricLines.size();
        // A current line past the end draws nothing at all.
        if (cLine >= lines) {
            return;
        }
        int preLineWarpCount = 0;
        try {
            for (int i = 0; i < lines; i++) {
                // Integer keys, not positions. This works because loadLyric stores keys 0..n-1.
                LyricData lyricData = lyricLines.get(i);
                if (lyricData == null) {
                    continue;
                }
                ArrayList<String> warpLines = lyricData.wrappedLines;
                if (warpLines != null) {
                    int warpCount = warpLines.size();
                    for (int j = 0; j < warpCount; j++) {
                        if (j != 0) {
                            preLineWarpCount += lineSpacing;
                        }
                        float posY = startY + i * lineSpacing + preLineWarpCount;
                        String warpStr = warpLines.get(j).trim();
                        if (i == cLine) {
                            canvas.drawText(warpStr, centerX, posY, currentLinePaint);
                            // Rewritten for every row of the current line, so the last row wins.
                            currentLineY = posY;
                        } else {
                            canvas.drawText(warpStr, centerX, posY, otherLinePaint);
                        }
                    }
                }
            }
            // Scrolls only when the line changed and the user is not touching. suppressScroll
            // hides the resulting onScrollChange calls and is cleared one second later by message
            // 3.
            if (scrollView != null && shouldUpdateLine(cLine)) {
                // Puts the current row 20 px below startY on screen. With currentLineY 820 and
                // startY 100, scrollY is 700 and the row shows at 820 - 700 = 120.
                int scollHeight = (int) (currentLineY - startY - 20);
                suppressScroll = true;
                scrollView.smoothScrollTo((int) centerX, scollHeight);
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats drawLyrics' row positions to find the last row's baseline, then adds room below it.
     * With startCenterY 100, last row 1000 and viewHeight 800 the result is 1700. That lets the
     * last row scroll to 120 px from the top (scrollY 880) and still leaves a full viewport.
     */
    private int calculateHeight() {
        int preLineWarpCount = 0;
        int cueHeight = 0;
        if (lyricLines != null) {
            int lines = lyricLines.size();
            for (int i = 0; i < lines; i++) {
                LyricData lyricData = lyricLines.get(i);
                if (lyricData == null) {
                    continue;
                }
                ArrayList<String> warpLines = lyricData.wrappedLines;
                if (warpLines != null) {
                    int warpCount = warpLines.size();
                    for (int j = 0; j < warpCount; j++) {
                        // One lineSpacing per extra wrapped row, as in drawLyrics.
                        if (j != 0) {
                            preLineWarpCount += lineSpacing;
                        }
                        float posY = startCenterY + i * lineSpacing + preLineWarpCount;
                        cueHeight = (int) posY;
                    }
                }
            }
        }
        Log.d("LyricView", "caculate height: " + cueHeight);
        if (viewHeight > 1) {
            cueHeight = (int) (viewHeight - startCenterY + cueHeight);
        } else {
            // Before any real height is known, half the card height stands in for the space below.
            cueHeight = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.music_card_height) + cueHeight);
        }
        return cueHeight;
    }


    /**
     * A null name clears the lines but keeps hasTimestamps, so any later draw still relies on
     * hasLyric being false.
     */
    public void loadLyric(String lrcFileName) {
        if (lrcFileName == null) {
            hasLyric = false;
            if (lyricLines != null) {
                lyricLines.clear();
            }
            return;
        }
        // Keyed by start time in milliseconds, so entries come out sorted. A second line with the
        // same time replaces the first.
        TreeMap<Integer, LyricData> tempLyricList = new TreeMap<>();
        FileInputStream f = null;
        BufferedInputStream bis = null;
        BufferedReader reader = null;
        try {
            File file = new File(lrcFileName);
            if (file.exists() && file.isFile()) {
                // Set before parsing, so a readable file without time tags shows the message
                // branch in onDraw.
                hasLyric = true;
            } else {
                Logger.debug("LyricView", "readLyric fail null or not file");
                hasLyric = false;
                lyricLines.clear();
                return;
            }
            String encodeStr = detectFileEncoding(file);

            Logger.debug("LyricView", "Lrc encodeStr: " + encodeStr);
            f = new FileInputStream(lrcFileName);
            bis = new BufferedInputStream(f);
            // When the detector gives nothing, the first three bytes are sniffed for a byte-order
            // mark. mark/reset puts them back for the reader.
            if (TextUtils.isEmpty(encodeStr)) {
                bis.mark(4);
                byte[] first3bytes = new byte[3];
                bis.read(first3bytes);
                bis.reset();
                encodeStr = detectCharsetFromBom(first3bytes);
            }

            // An unknown charset name throws here, and the catch below then clears hasTimestamps.
            reader = new BufferedReader(new InputStreamReader(bis, encodeStr));
            String line;
            hasTimestamps = false;
            // matches() needs the whole minutes field to be exactly two digits.
            Pattern p = Pattern.compile("\\d{2}");
            while ((line = reader.readLine()) != null) {
                // A byte-order mark that the decoder keeps (UTF-16LE, UTF-8) is not text.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                int min = 0;
                int sce = 0;
                int mill = 0;
                int startTime = 0;
                // "[00:12.34]Hello" becomes "00:12.34@Hello", with '@' marking the end of each
                // tag.
                line = line.replace("[", "");
                line = line.replace("]", "@");

                // strip word timing tags such as <123>
                line = line.replaceAll("<[0-9]{1,5}>", "");

                String splitLrcData[] = line.split("@");
                // Tag-only lines such as "[ar:Name]" or a timestamp with no text end in '@' and
                // are skipped.
                if (line.endsWith("@")) {
                    continue;
                }

                // a line may carry several timestamps, e.g. [00:17.46][00:07.18]1233
                if (splitLrcData.length > 1) {
                    // The text after the last tag is shared by every tag on the line.
                    line = splitLrcData[splitLrcData.length - 1];
                    for (int index = 0; index < splitLrcData.length - 1; index++) {
                        // Colons and dots both become '@', so "00:12.34" splits into three parts
                        // and "00:12" into two.
                        splitLrcData[index] = splitLrcData[index].replace(":", ".");
                        splitLrcData[index] = splitLrcData[index].replace(".", "@");
                        String[] ll = splitLrcData[index].split("@");
                        Matcher m = p.matcher(ll[0]);
                        // Three parts read as minutes, seconds and the fraction of a second:
                        // "01:02.03" gives (60 + 2) * 1000 + 30 = 62030. The first field must be
                        // exactly two digits.
                        if (ll.length == 3 && m.matches()) {
                            try {
                                min = Integer.parseInt(ll[0].replaceAll(" ", "").trim()) * 60;
                                sce = Integer.parseInt(ll[1].replaceAll(" ", "").trim());
                                mill = Math.round(Float.parseFloat("0." + ll[2].replaceAll(" ", "").trim()) * 1000);
                            } catch (NumberFormatException e) {
                                // A malformed time drops this timestamp, not the lines after it.
                                continue;
                            }
                            startTime = (min + sce) * 1000 + mill;

                            LyricData lyricData = new LyricData();
                            lyricData.startTime = startTime;
                            lyricData.text = line;

                            if (!TextUtils.isEmpty(line) && line.length() > 0) {
                                // Average glyph width with the current-line paint: 300 px over 10
                                // characters gives 30. The smallest such value across the file
                                // later sets characters per row.
                                float w = currentLinePaint.measureText(line);
                                int tmpCharWidth = Double.valueOf(Math.ceil(w / line.length())).intValue();
                                if (tmpCharWidth < maxCharWidth) {
                                    maxCharWidth = tmpCharWidth;
                                }
                            }
                            tempLyricList.put(startTime, lyricData);
                            if (!hasTimestamps) {
                                hasTimestamps = true;
                            }
                        } else {
                            // Two parts read as whole minutes and seconds: "01:05" gives (60 + 5)
                            // * 1000 = 65000.
                            if (ll.length == 2 && m.matches()) {
                                try {
                                    min = Integer.parseInt(ll[0].replaceAll(" ", "").trim());
                                    sce = Integer.parseInt(ll[1].replaceAll(" ", "").trim());
                                } catch (NumberFormatException e) {
                                    // A malformed time drops this timestamp, not the lines after it.
                                    continue;
                                }
                                startTime = (min * 60 + sce) * 1000;

                                LyricData lyricData = new LyricData();
                                lyricData.startTime = startTime;
                                lyricData.text = line;

                                if (!TextUtils.isEmpty(line) && line.length() > 0) {
                                    float w = currentLinePaint.measureText(line);
                                    int tmpCharWidth = Double.valueOf(Math.ceil(w / line.length())).intValue();
                                    if (tmpCharWidth < maxCharWidth) {
                                        maxCharWidth = tmpCharWidth;
                                    }
                                }
                                tempLyricList.put(startTime, lyricData);
                                if (!hasTimestamps) {
                                    hasTimestamps = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasTimestamps = false;
        } finally {
            // The file stream closes before the wrappers. Closing the wrappers again then closes
            // the same stream a second time.
            try {
                if (f != null) {
                    f.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The old lines are dropped even when parsing failed, leaving an empty list.
        lyricLines.clear();
        int index = 0;
        Iterator<LyricData> iter = tempLyricList.values().iterator();
        try {
            LyricData preLyricData = null;
            LyricData currentLyricData = null;
            LyricData nextLyricData = null;
            // Each entry is stored when the next one arrives, so its duration can be filled in.
            // The last entry is stored when the iterator runs out. Start times 1000, 4000 and 9000
            // give keys 0, 1 and 2 with durations 3000, 5000 and 0. A single entry goes straight
            // to key 0.
            while (iter.hasNext()) {
                LyricData tempLyricData = iter.next();
                // Rows are wrapped with the other-line paint and maxTextWidth, even for the line
                // later drawn bold.
                tempLyricData.wrappedLines = wrapText(tempLyricData.text, otherLinePaint, maxTextWidth);
                if (preLyricData == null) {
                    preLyricData = tempLyricData;
                } else {
                    currentLyricData = tempLyricData;
                    if (nextLyricData == null) {
                        nextLyricData = new LyricData();
                    }
                    preLyricData.lrcDuration = currentLyricData.startTime - preLyricData.startTime;
                    nextLyricData.startTime = currentLyricData.startTime + preLyricData.lrcDuration;

                    lyricLines.put(index, preLyricData);
                    index++;
                    preLyricData = currentLyricData;
                }
                if (!iter.hasNext()) {
                    lyricLines.put(index, tempLyricData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("LyricView", "lrc read fail");
        }
    }


    /**
     * Expects at least three bytes. If the file is shorter, the unread slots stay zero. GBK is the
     * answer when no mark matches.
     */
    public static String detectCharsetFromBom(byte[] bytes) {
        String charsetName = "GBK";
        if (bytes[0] == (byte) 0xEF
                && bytes[1] == (byte) 0xBB
                && bytes[2] == (byte) 0xBF) {
            charsetName = "utf-8";
        } else if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) {
            charsetName = "unicode";
        } else if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            charsetName = "utf-16be";
        }
        return charsetName;
    }

    /**
     * Feeds the file in 4096-byte chunks to juniversalchardet until it is sure or the file ends.
     * Returns null when the file is missing, reading fails or no charset is found.
     */
    public static String detectFileEncoding(File file) {
        String encode = null;
        if (file.exists()) {
            byte[] buf = new byte[4096];

            java.io.FileInputStream fis = null;
            try {
                fis = new java.io.FileInputStream(file);

                UniversalDetector detector = new UniversalDetector(null);

                int nread;
                while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                    detector.handleData(buf, 0, nread);
                }
                detector.dataEnd();

                encode = detector.getDetectedCharset();
                detector.reset();
                fis.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            Logger.error("LyricView", " getEncode error");
        }
        return encode;
    }

    /**
     * A null text gives null rows, which the draw and height loops skip. Text that fits gives one
     * row. Otherwise it is cut into rows of equal character counts, from maxNumPixels /
     * maxCharWidth, or 27 when no width was measured. With 600 px and 30 px per char, 45
     * characters measuring 1400 px give max(3, 3) = 3 rows of 20, 20 and 5.
     */
    private ArrayList<String> wrapText(String text, Paint paint, int maxNumPixels) {
        if (text == null) {
            return null;
        }
        ArrayList<String> strList = new ArrayList<>();
        float w = paint.measureText(text);

        if (w > maxNumPixels) {
            int countLine = Double.valueOf(Math.ceil(w / maxNumPixels)).intValue();
            int countDots = 0;
            if (maxCharWidth == Integer.MAX_VALUE) {
                countDots = 27;
            } else {
                if (maxCharWidth < minTextWidth) {
                    maxCharWidth = minTextWidth;
                }
                countDots = maxNumPixels / maxCharWidth;
            }
            // Enough rows for every character, whatever paint the character width came from.
            countLine = Math.max(countLine, (text.length() + countDots - 1) / countDots);
            strList = splitByWidth(text, countLine, countDots);
        } else {
            strList.add(text);
        }
        return strList;
    }

    /**
     * Cuts consecutive slices of countDots characters, with a shorter final slice. Row counts
     * beyond the text's length add nothing.
     */
    private static ArrayList<String> splitByWidth(String text, int lineCount, int countDots) {
        ArrayList<String> strList = new ArrayList<>();
        int strLen = text.length();
        for (int i = 0; i < lineCount; i++) {
            if ((i + 1) * countDots < strLen) {
                String strItem = text.substring(i * countDots, (i + 1) * countDots);
                strList.add(strItem);
            } else {
                if (i * countDots < strLen) {
                    String strItem = text.substring(i * countDots, strLen);
                    strList.add(strItem);
                }
            }
        }
        return strList;
    }

    /**
     * The autoScroll argument, not the field, decides whether lifting the finger schedules the
     * return scroll or just ends the touching state. Down and move cancel any pending return.
     */
    public void handleTouch(View view, MotionEvent event, boolean autoScroll) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            handler.removeCallbacks(scrollRunnable);
            userTouching = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (autoScroll) {
                handler.postDelayed(scrollRunnable, 1000);
            } else {
                userTouching = false;
            }
        }
    }

    /**
     * Any scroll not caused by drawLyrics counts as the user's. Each one restarts the one-second
     * timer before touching ends, and redraws the view.
     */
    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        try {
            if (!suppressScroll) {
                invalidate();
                userTouching = true;
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastLine is recorded only when a scroll is allowed. A line change that arrives during
     * touching therefore still scrolls on a later draw.
     */
    private boolean shouldUpdateLine(int index) {
        if (userTouching || index == lastLine) {
            return false;
        }
        lastLine = index;
        return true;
    }

    /**
     * One parsed lyric line, with times in milliseconds.
     */
    private class LyricData {
        public String text;//歌词
        public int startTime;//开始时间
        public int endTime;//结束时间
        public int lrcDuration;//歌词显示时长
        public ArrayList<String> wrappedLines;

        @Override
        public String toString() {
            return "LyricData [lrctsr=" + text + ",starttime=" + startTime
                    + ",endtime=" + endTime + ",lrctime=" + lrcDuration + "]";
        }
    }

    public int updateLineForTime(long currentTime) {
        if (lyricLines != null && !lyricLines.isEmpty() && autoScroll) {
            int newLine = 0;
            for (int i = 0; i < lyricLines.size(); i++) {
                LyricData lyricData = lyricLines.get(i);
                if (lyricData != null && lyricData.startTime < currentTime) {
                    newLine++;
                }
            }
            setCurrentLine(newLine - 1);
        } else {
            setCurrentLine(0);
        }
        return 500;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending return scroll so it cannot run on a detached view.
        if (handler != null) {
            handler.removeCallbacks(scrollRunnable);
        }
        super.onDetachedFromWindow();
    }
}
