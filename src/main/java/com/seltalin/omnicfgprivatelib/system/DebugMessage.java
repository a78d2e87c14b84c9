/*
 * Collects the library's log messages through one lazily created shared instance. Each call to
 * debug or error picks a logcat tag from the highest set bit of its mode, and writes to logcat
 * only if that mode passes the current filter. While a layout and text view are attached and
 * showing is on, debug also timestamps the message, queues it to a handler that appends it to the
 * view, and keeps it in a list. saveReportInExternalStorage writes that list to a dated file.
 * setShowingText must run before messages can reach the view, because it creates the handler and
 * clears the list.
 */
package com.seltalin.omnicfgprivatelib.system;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class collect all logs of this library.
 * And real time show to the UI.
 */
public final class DebugMessage {
    /**
     * Indexed by updateTagLevel: index 0 is used for mode 0, and index n for a mode whose highest
     * set bit is bit n-1, so the order must follow the bit values below.
     */
    private static final String[] tagNames = {
            "DEBUG_OMNI",
            "DEBUG_NORMAL",
            "DEBUG_HTTP",
            "DEBUG_IO",
            "DEBUG_ACTIVITY",
            "DEBUG_EXCEPTION",
    };

    /**
     * DEBUG_NONE has every bit set, which is why debug and error test for it explicitly before the
     * bitwise check.
     */
    public static final int DEBUG_NONE = -1;
    /**
     * As a filter, DEBUG_ALL passes every mode; as a message mode, 0 has no bits, so it gets tag
     * index 0 and reaches logcat only when the filter is DEBUG_ALL.
     */
    public static final int DEBUG_ALL = 0;
    public static final int DEBUG_NORMAL = 1<<0;
    public static final int DEBUG_HTTP = 1<<1;
    public static final int DEBUG_IO = 1<<2;
    public static final int DEBUG_ACTIVITY = 1<<3;
    public static final int DEBUG_EXCEPTION = 1<<4;

    private static DebugMessage instance = null;
    private MessageHandler handler;
    private LinearLayout layout;
    private TextView textView;
    private ScrollView scrollView;
    /**
     * Holds timestamped lines recorded only while the view is attached and showing; setShowingText
     * clears it and saveReportInExternalStorage writes it out.
     */
    private ArrayList<String> logMessages = new ArrayList<>();
    private String filePath;
    private boolean showing = false;
    private boolean scrollToBottom = true;
    /**
     * Bit mask of the modes let through to logcat; the on-screen path ignores it.
     */
    private int currentDebugMode = DEBUG_ALL;
    /**
     * Set by updateTagLevel on each debug or error call; -1 means the mode is beyond the tag table
     * and the message is dropped.
     */
    private int tagIndex = 0;

    private static final int MSG_APPEND = 0;
    private static final int MSG_CLEAR = 1;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DebugMessage getInstance() {
        if ( instance == null ) {
            instance = new DebugMessage();
        }
        return instance;
    }

    /**
     * Setting a UI layout and the text view to real time display the log.
     * @param layout Display layout. (LinearLayout)
     * @param text Display message. (Text view)
     */
    public void setShowingText(LinearLayout layout, TextView text ) {
        logMessages.clear();
        // The new handler binds to the calling thread's looper, so queued appends run on that
        // thread.
        handler = new MessageHandler(this);

        this.layout = layout;
        this.textView = text;
        this.showing = true;
        this.layout.setVisibility(View.VISIBLE);
        this.textView.setMovementMethod( new ScrollingMovementMethod() );
    }

    /**
     * Stop showing log and remove the text and layout on the UI.
     */
    public void removeShowingText() {
        // Does nothing if no view is attached; logMessages is kept, so a report can still be saved
        // after the view is removed.
        if ( textView == null || layout == null )
            return;

        textView.setText("");
        layout.setVisibility(View.GONE);
        layout = null;
        textView = null;
        showing = false;
    }

    public void setScrollView( ScrollView view ) {
        scrollView = view;
    }

    public void setScorllBottom( boolean isBottom ) {
        scrollToBottom = isBottom;
    }

    /**
     * Toggling off stops both the on-screen appends and the recording into logMessages, without
     * detaching the views.
     */
    public void reverseShowingState() {
        showing = !showing;
    }

    public void clearLogMessage() {
        textView.setText("");
    }

    /**
     * Save the log to SD card to record the process.
     */
    public void saveReportInExternalStorage() {
        if ( isExternalStorageMounted() == false )
            return;

        String storagePath = Environment.getExternalStorageDirectory().toString();
        // If this folder can't be created, nothing is written and filePath keeps its previous
        // value.
        File reportDir = new File(storagePath + "/OMNICONFIG");

        if ( !reportDir.exists() ) {
            if ( !reportDir.mkdirs() )
                return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd_", Locale.getDefault() );
        Calendar cal = Calendar.getInstance();
        // The date pattern ends in an underscore and the format adds another, so the name is the
        // date, two underscores, then report_private.txt; a second save on the same day overwrites
        // that file.
        String fileName = String.format("%s_report_private.txt", sdf.format(cal.getTime()));
        File report = new File(reportDir, fileName);
        // Set before writing so getFilePath reports the file; reset to null if opening or writing
        // throws.
        filePath = report.getAbsolutePath();
        try ( FileOutputStream out = new FileOutputStream( report ) ) {
            // getBytes uses the platform default charset; each entry already ends with the newline
            // added in debug.
            for (String message:logMessages)
                out.write( message.getBytes() );

            out.flush();
        } catch (Exception e) {
            filePath = null;
            e.printStackTrace();
        }
    }

    private boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The interface of show debug message.
     * @param message Debug message
     */
    public void debug( String message, int debugMode ) {
        // Maps the mode to a tag. DEBUG_IO (4) shifts 4→2→1→0, giving index 3 (DEBUG_IO); a value
        // of 32 would give index 6, past the table, so the call returns with nothing logged.
        updateTagLevel( debugMode );
        if ( tagIndex == -1 )
            return;

        // Example: with the filter at DEBUG_HTTP|DEBUG_IO (6), a DEBUG_NORMAL message gives 6 & 1
        // = 0 and skips logcat, while a DEBUG_IO message gives 6 & 4 = 4 and is logged.
        if ( currentDebugMode != DEBUG_NONE && ((currentDebugMode & debugMode) != 0 || currentDebugMode == DEBUG_ALL) )
            Log.d(tagNames[tagIndex], message);

        // The view path does not depend on the filter: every message with a valid tag is shown and
        // recorded while showing.
        if ( layout != null && textView != null && showing ) {
            SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss.SSS", Locale.getDefault() );
            Calendar cal = Calendar.getInstance();
            String msg = String.format( "%s  %s\n", sdf.format(cal.getTime()), message );
            // The text is appended by MessageHandler on the handler's thread, not here.
            Message handleMsg = Message.obtain();
            handleMsg.what = MSG_APPEND;
            handleMsg.obj = msg;
            handler.sendMessage(handleMsg);
            logMessages.add(msg);
        }
    }

    /**
     * The interface shows the exception message.
     * @param message Debug message.
     * @param tr Throwable
     */
    public void error( String message, int debugMode, Throwable tr ) {
        // Uses the same tag lookup and filter as debug, but errors only go to logcat with the
        // throwable; they are never shown in the view or recorded.
        updateTagLevel(debugMode);
        if ( tagIndex == -1 )
            return;

        if ( currentDebugMode != DEBUG_NONE && ((currentDebugMode & debugMode) != 0 || currentDebugMode == DEBUG_ALL) )
            Log.e(tagNames[tagIndex], message, tr);
    }

    private DebugMessage() {}

    public void setCurrentDebugMode(int currentDebugMode) {
        this.currentDebugMode = currentDebugMode;
    }

    /**
     * Counts right shifts until the value reaches zero, which gives the position of the highest
     * set bit plus one; zero or negative input leaves index 0. Example: DEBUG_EXCEPTION (16) takes
     * five shifts, giving index 5.
     */
    private void updateTagLevel( int inputTagValue ) {
        tagIndex = 0;
        while ( inputTagValue > 0 ) {
            inputTagValue >>= 1;
            ++tagIndex;
        }
        if ( tagIndex >= tagNames.length ) {
            System.out.println( "tag level is " + tagIndex  );
            tagIndex = -1;
        }
    }

    /**
     * Holds the DebugMessage only weakly, so a queued message does not keep it alive; messages
     * that arrive after it is gone or the view is removed are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DebugMessage> target;

        MessageHandler(DebugMessage target) {
            this.target = new WeakReference<>(target);
        }

        public void handleMessage(Message msg) {
            DebugMessage target = this.target.get();
            if ( target == null || target.textView == null )
                return;

            try {
                switch (msg.what) {
                    case MSG_APPEND:
                        target.textView.append((String) msg.obj);
                        // Scrolls only when a scroll view has been set and scrolling to the bottom
                        // is on, which is the default.
                        if ( target.scrollView != null && target.scrollToBottom )
                            target.scrollView.fullScroll( View.FOCUS_DOWN );
                        break;
                    case MSG_CLEAR:
                        target.textView.setText("");
                        break;
                }
            }
            catch (Exception e) {
                // Exceptions from the view calls are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }
}
