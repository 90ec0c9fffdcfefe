package com.mivorio.dev28487.app267985;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        Class<?>[] all = {Radio31954.class, Radio31955.class, Radio31981.class, Radio32092.class, Radio32556.class, Radio37639.class, Radio37640.class, Radio41580.class, Radio52388.class, Radio65519.class, Radio74376.class, Radio74377.class, Radio74378.class, Radio74379.class, Radio74381.class};
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioService svc = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), svc.onBind(new android.content.Intent()));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent(app, AudioCacheService.class), new android.content.ComponentName(app, AudioCacheService.class), cache.onBind(new android.content.Intent()));
        try (LocalServer server = new LocalServer()) {
        for (Class<?> c : all) {
            try {
                @SuppressWarnings("unchecked")
                ActivityController<? extends android.app.Activity> ctl = Robolectric.buildActivity((Class<android.app.Activity>) c).setup();
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView rv = ctl.get().findViewById(R.id.recycler);
                System.out.println("OK " + c.getSimpleName() + " title=" + ctl.get().getTitle() + " rows=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()));
                ctl.pause().stop().destroy();
            } catch (Throwable t) {
                System.out.println("FAIL " + c.getSimpleName() + " " + t);
                t.printStackTrace(System.out);
            }
        }
        }
    }
}
