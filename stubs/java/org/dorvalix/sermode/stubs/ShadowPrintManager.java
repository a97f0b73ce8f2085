/*
 * Stand-in for Android's print system: print() opens a job at once and drives the document
 * adapter as the system dialog does (start, layout for A4, write to a PDF file in the stand-in
 * state folder, finish). Each job is kept so the start and the tests can see it.
 */
package org.dorvalix.sermode.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** A job the print system took: its name, where the document was written and whether the adapter finished. */
    public static final class Job {
        public final String name; public final File output; public volatile boolean finished;
        Job(String name, File output) { this.name = name; this.output = output; }
    }

    public static final List<Job> JOBS = new ArrayList<>();
    @RealObject private PrintManager realObject;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
        File folder = new File(System.getProperty("stub.state", "target/stub-state"), "print");
        folder.mkdirs();
        Job job = new Job(name, new File(folder, "job-" + (JOBS.size() + 1) + ".pdf"));
        JOBS.add(job);
        Handler main = new Handler(Looper.getMainLooper());
        CancellationSignal signal = new CancellationSignal();
        main.post(() -> {
            adapter.onStart();
            adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    main.post(() -> {
                        try (ParcelFileDescriptor output = ParcelFileDescriptor.open(job.output,
                                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, output, signal, new PrintDocumentAdapter.WriteResultCallback() {
                                @Override public void onWriteFinished(PageRange[] pages) { finish(main, adapter, job); }
                                @Override public void onWriteFailed(CharSequence error) { finish(main, adapter, job); }
                            });
                        } catch (Exception error) { finish(main, adapter, job); }
                    });
                }
                @Override public void onLayoutFailed(CharSequence error) { finish(main, adapter, job); }
            }, new Bundle());
        });
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(name);
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info),
                ClassParameter.from(PrintManager.class, realObject));
    }

    private static void finish(Handler main, PrintDocumentAdapter adapter, Job job) {
        main.post(() -> { adapter.onFinish(); job.finished = true; });
    }
}
