/*
 * Exercises the app's home-screen widgets under Robolectric: the black and white clock widgets
 * with their services, the year heat map, the plan list shown through a collection factory, and
 * the day counts behind the map. The clock test runs each clock's service and waits on its timer
 * thread, which writes into static lists of the HostAppWidgetManager shadow. The test clears those
 * lists before each service run. Each test moves the default time zone so that local time is nine
 * in the morning, and puts it back afterwards. The collection test sends plans in through
 * MainActivity's messenger, reads them back from the factory, then broadcasts a refresh.
 */
package com.miretec.longplan.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.miretec.longplan.MainActivity;
import com.miretec.longplan.R;
import com.miretec.longplan.util.CalendarUtils;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registering HostAppWidgetManager here makes every AppWidgetManager these tests obtain use that
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HostAppWidgetManager.class)
public class WidgetsTest {
    /** A widget host: an update by provider reaches its widgets, and partial updates are kept. */
    @Implements(AppWidgetManager.class)
    public static class HostAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * A copy-on-write list, because the service's timer thread appends while the test thread
         * polls its size. It is static, so it outlives a single test and is cleared before each
         * service run.
         */
        static final List<RemoteViews> partials = new CopyOnWriteArrayList<>();
        /**
         * Holds only the ids of the latest partial update; each call overwrites it.
         */
        static int[] partialIds;

        /**
         * An update addressed to a provider is turned into the per-id update, so it reaches each
         * widget created for that provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            // Partial updates are recorded instead of applied, so a test can inspect a tick's
            // actions and reapply it to a view itself.
            partialIds = appWidgetIds;
            partials.add(views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Index 0 is where both lookups land for Sunday: Calendar.SUNDAY - 1 and
     * DayOfWeek.SUNDAY.getValue() % 7.
     */
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private TimeZone zone;

    /** A zone where it is now nine in the morning, when HOUR + 12 showed 21. */
    @Before
    public void moveToMorning() {
        zone = TimeZone.getDefault();
        // Example: at 14:00 UTC the offset is 9 - 14 = -5, "%+03d" gives "-05", and the zone is
        // "GMT-05:00", so local time reads 09.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 9 - utcHour)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Creates one widget for the provider and checks the time, date and weekday it draws. It
     * checks that the given service was started, reapplies a tick from that service, and checks
     * that disabling the provider stops the service. Returns the widget id.
     */
    private <T extends Service> int assertClock(Class<? extends AppWidgetProvider> provider, int layout, Class<T> service)
            throws Exception {
        Calendar before = Calendar.getInstance();
        // The widget shows whole seconds, and shown below has zero milliseconds. Without this
        // line, a time shown within the same second could compare as earlier than before.
        before.set(Calendar.MILLISECOND, 0);
        int id = widgets.createWidget(provider, layout);
        View clock = widgets.getViewFor(id);
        Calendar after = Calendar.getInstance();
        Calendar shown = new GregorianCalendar();
        // SimpleDateFormat parses in the default zone, so shown starts at local midnight of the
        // drawn date before its clock fields are set.
        shown.setTimeInMillis(new SimpleDateFormat("yyyy/MM/dd").parse(text(clock, R.id.date_format)).getTime());
        shown.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text(clock, R.id.hour)));
        shown.set(Calendar.MINUTE, Integer.parseInt(text(clock, R.id.minute)));
        // Seconds are drawn as two digit views, so "0" and "7" join to "07" and parse as 7.
        shown.set(Calendar.SECOND, Integer.parseInt(text(clock, R.id.second_one) + text(clock, R.id.second_two)));
        assertTrue(!shown.before(before) && !shown.after(after));
        assertEquals(WEEKDAYS[shown.get(Calendar.DAY_OF_WEEK) - 1], text(clock, R.id.weekday));
        // Takes the earliest recorded service start, which must be the one the provider made when
        // the widget was created.
        assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The started service rewrites the hour and the minute on its timer thread, keeping the rest.
        HostAppWidgetManager.partials.clear();
        ServiceController<T> running = Robolectric.buildService(service).create();
        // Polls for up to 3000 rounds of 10 ms, about 30 seconds, until at least two partial
        // updates have arrived; the second one is checked below.
        for (int tries = 0; HostAppWidgetManager.partials.size() < 2; tries++) {
            assertTrue("timed out", tries < 3000);
            Thread.sleep(10);
        }
        running.destroy();
        // The tick is aimed at exactly the one widget created above.
        assertArrayEquals(new int[] {id}, HostAppWidgetManager.partialIds);
        RemoteViews tick = HostAppWidgetManager.partials.get(1);
        // Reads RemoteViews' private action list. A size of 2 means reapplying the tick can change
        // no more than two views.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(tick, "mActions")).size());
        ((TextView) clock.findViewById(R.id.hour)).setText("");
        tick.reapply(app, clock);
        Calendar now = Calendar.getInstance();
        // The delta of 1 allows the clock to move on between the tick and now. With local time
        // near nine, the hour cannot wrap past midnight.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), Integer.parseInt(text(clock, R.id.hour)), 1);
        assertEquals(now.get(Calendar.MINUTE), Integer.parseInt(text(clock, R.id.minute)), 1);

        // Delivering ACTION_APPWIDGET_DISABLED to the provider makes AppWidgetProvider call its
        // onDisabled, as when the last widget goes away.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        return id;
    }

    @Test
    public void blackClockShowsTheTimeOfDayAndRunsItsService() throws Exception {
        View clock = widgets.getViewFor(assertClock(TimeBlackWidgetProvider.class, R.layout.layout_time_black, TimeService.class));
        // Its alarm redraws the widget.
        ((TextView) clock.findViewById(R.id.weekday)).setText("");
        // Fires the PendingIntent of the next alarm. Idling the main looper then delivers its
        // broadcast to the provider.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(clock, R.id.weekday).isEmpty());
    }

    @Test
    public void whiteClockShowsTheTimeOfDayAndRunsItsService() throws Exception {
        assertClock(TimeWhiteWidgetProvider.class, R.layout.layout_time_white, TimeWhiteService.class);
    }

    @Test
    public void yearHeatMapShowsPastDaysGreenAndTheYearsShare() {
        View map = widgets.getViewFor(widgets.createWidget(YearHeatMapWidgetProvider.class, R.layout.layout_year_day));
        ViewGroup months = map.findViewById(R.id.heat_map);
        LocalDate today = LocalDate.now();
        // One row per month, and one child per day of that month in the current year.
        assertEquals(12, months.getChildCount());
        int green = app.getColor(R.color.day_green);
        int faded = app.getColor(R.color.day_opacgreen);
        for (int month = 1; month <= 12; month++) {
            ViewGroup row = (ViewGroup) months.getChildAt(month - 1);
            assertEquals(YearMonth.of(today.getYear(), month).lengthOfMonth(), row.getChildCount());
            for (int day = 1; day <= row.getChildCount(); day++) {
                // Days before today are green, while today and later days are faded. Example: on 3
                // March, January, February and 1–2 March are green, and 3 March is faded.
                boolean past = LocalDate.of(today.getYear(), month, day).isBefore(today);
                assertEquals(past ? green : faded, ((ColorDrawable) row.getChildAt(day - 1).getBackground()).getColor());
            }
        }
        // Today is not counted, so 1 January gives 0.
        int passed = today.getDayOfYear() - 1;
        // getValue runs from Monday = 1 to Sunday = 7, and % 7 turns Sunday into index 0.
        assertEquals(WEEKDAYS[today.getDayOfWeek().getValue() % 7], text(map, R.id.weekday));
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), text(map, R.id.datetime));
        // Integer division truncates: 100 days passed in a 365-day year gives 10000 / 365 = 27,
        // shown as "27%".
        assertEquals(passed * 100 / today.lengthOfYear() + "%", text(map, R.id.proportion));
        assertEquals(passed + "/" + today.lengthOfYear(), text(map, R.id.display_proportion));
    }

    @Test
    public void daysInMonthFollowTheLeapYearRule() {
        assertEquals(29, CalendarUtils.getDaysInMonth(2024, 2));
        // 2000 is divisible by 400, so it is a leap year. 1900 below is divisible by 100 but not
        // by 400, so it is not.
        assertEquals(29, CalendarUtils.getDaysInMonth(2000, 2));
        assertEquals(28, CalendarUtils.getDaysInMonth(2023, 2));
        assertEquals(28, CalendarUtils.getDaysInMonth(1900, 2));
        assertEquals(31, CalendarUtils.getDaysInMonth(2023, 12));
    }

    private String rowText(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applies the row with no parent. The cast expects each row's root view to be a TextView.
        return ((TextView) factory.getViewAt(position).apply(app, null)).getText().toString();
    }

    @Test
    public void collectionRowsAreTheSavedPlansAndRefreshReloadsThem() {
        // setup() runs the activity through onCreate, where MainActivity's channel handlers are
        // registered on this messenger.
        BinaryMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.send("com.xiaowoniu.plan.MethodChannel", "updateAllExecPlans", Arrays.asList("Read", "Run"));
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(TimeWhiteWidgetService.class).create().get().onGetViewFactory(new Intent());
        // onCreate loads the plans saved by the call above, which gives the count of 2.
        factory.onCreate();
        assertEquals(2, factory.getCount());
        assertEquals("Read", rowText(factory, 0));
        RemoteViews collectionItem = factory.getViewAt(1);
        // The fill-in intent is kept as a tag on the view only when the views are applied as a
        // collection child, so the flag must be set before apply.
        collectionItem.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = collectionItem.apply(app, null);
        assertEquals("Run", ((TextView) row).getText().toString());
        // Reads the private mFillIntent field of the tag object stored under the framework's
        // fill-in id.
        Intent fillIn = ReflectionHelpers.getField(row.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
        assertEquals(0, fillIn.getIntExtra("Type", -1));
        assertEquals(1, fillIn.getIntExtra("com.example.COLLECTION_VIEW_EXTRA", -1));

        dart.send("com.xiaowoniu.plan.MethodChannel", "updateAllExecPlans", Arrays.asList("Read", "Run", "Rest"));
        // The factory keeps the list it loaded, so a third plan stays unseen until a refresh.
        assertEquals(2, factory.getCount());
        int map = widgets.createWidget(YearHeatMapWidgetProvider.class, R.layout.layout_year_day);
        // One broadcast shows a toast, redraws the heat map created just above and reloads the
        // factory. The checks below cover each of these effects.
        app.sendBroadcast(new Intent("com.example.REFRESH_WIDGET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("刷新...", ShadowToast.getTextOfLatestToast());
        ViewGroup months = widgets.getViewFor(map).findViewById(R.id.heat_map);
        assertEquals(12, months.getChildCount());
        // The first row is January, which has 31 days in any year.
        assertEquals(31, ((ViewGroup) months.getChildAt(0)).getChildCount());
        assertEquals(3, factory.getCount());
        assertEquals("Rest", rowText(factory, 2));
    }

    @Test
    public void collectionActionToastsTheClickedRowByType() {
        // Types 0, 1 and 2 each expect their own toast text for position 2.
        String[] toasts = {"item2", "lock2", "unlock2"};
        for (int type = 0; type < 3; type++) {
            app.sendBroadcast(new Intent("com.example.COLLECTION_VIEW_ACTION").putExtra("Type", type)
                    .putExtra("com.example.COLLECTION_VIEW_EXTRA", 2));
            // Idling the main looper delivers the broadcast before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[type], ShadowToast.getTextOfLatestToast());
        }
    }
}
