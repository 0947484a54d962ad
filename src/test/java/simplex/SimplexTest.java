/*
 * Tests drive the sampling engine as a caller does: build constraints with init and the set_eq,
 * set_geq and set_leq calls, then start a run and read items with nextSolution until null. Each
 * test checks the items against the constraints it gave. The constraints must be added after init
 * and before start or optimize, and only then can drain or printed consume the run. printed swaps
 * System.out or System.err for a buffer and joins the run thread, so the captured text is complete
 * before it is checked. Runs that stop are expected to show up in the caller as an ErrorMsg with
 * the message "Pause".
 */
package simplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qgd.util.ErrorMsg;

/**
 * One test a job of the engine, as a caller uses it. Every run of the sampler has a timeout, so
 * a consumer that blocks fails the test instead of hanging the build.
 */
public class SimplexTest {

    /**
     * Tolerance for constraint checks, since pivoting leaves rounding error and exact equality
     * would fail.
     */
    private static final double TOL = 1e-6;

    /** Takes every item of a run until nextSolution() returns null. */
    private static List<double[]> drain(Simplex s) throws Exception {
        List<double[]> items = new ArrayList<>();
        // The loop ends on the first null; if nextSolution throws ErrorMsg, the exception leaves
        // drain and the items gathered so far are dropped.
        for (double[] x; (x = s.nextSolution()) != null; ) {
            items.add(x);
        }
        return items;
    }

    /** con[0] + sum con[i]*x[i]. */
    private static double value(double[] con, double[] x) {
        // con[0] is the constant term; for example {-1, 1, 1, 1} at x = {_, 0.5, 0.3, 0.2} gives
        // -1 + 1 = 0. The loop stops at con.length, so x[0] and any slack entries past index N are
        // ignored.
        double v = con[0];
        for (int i = 1; i < con.length; i++) {
            v += con[i] * x[i];
        }
        return v;
    }

    /**
     * A segment in 3 dimensions that reaches every branch of set_eq, set_geq and set_leq: both
     * signs of con[0] for each. Returns the constraints as given, kind by kind.
     */
    private static double[][][] segment(Simplex s) {
        double[][] eq = {{-1, 1, 1, 1}, {0.2, -1, 1, 0}};    // x1+x2+x3 = 1, x1 = x2+0.2
        double[][] geq = {{-0.1, 0, 0, 1}, {0.9, -1, 0, 0}}; // x3 >= 0.1, x1 <= 0.9
        double[][] leq = {{-0.8, 0, 0, 1}, {0.05, 0, -1, 0}}; // x3 <= 0.8, x2 >= 0.05
        s.init(3);
        // Clones are passed, so the arrays returned for checking stay exactly as written.
        for (double[] con : eq) s.set_eq(con.clone());
        for (double[] con : geq) s.set_geq(con.clone());
        for (double[] con : leq) s.set_leq(con.clone());
        return new double[][][]{eq, geq, leq};
    }

    /** Runs start(n) to the end of the run thread, and returns what it printed to out or err. */
    private static String printed(boolean err, Simplex s, int n) throws InterruptedException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = err ? System.err : System.out;
        // Autoflush is on so each println reaches buf as it happens.
        if (err) System.setErr(new PrintStream(buf, true));
        else System.setOut(new PrintStream(buf, true));
        try {
            s.start(n);
            // join waits for the run thread to end before the stream is restored, so nothing
            // printed by the run is missed.
            s.join();
        } finally {
            // Restored in finally, so a failing start still leaves later tests printing to the
            // real stream.
            if (err) System.setErr(old);
            else System.setOut(old);
        }
        return buf.toString();
    }

    // many short runs, each to its end
    @Test(timeout = 20000)
    public void samplesStayInsideEveryConstraintAndEndWithNull() throws Exception {
        // Twenty fresh runs, to expose any timing difference between the run thread and the
        // caller.
        for (int run = 0; run < 20; run++) {
            Simplex s = new Simplex();
            s.setVerbosity(0);
            double[][][] cons = segment(s);
            s.start(5);

            List<double[]> items = drain(s);
            // Six items for start(5): a leading item, checked to be all zeros, then the 5 samples.
            assertEquals(6, items.size());
            assertArrayEquals(new double[s.getSolutionLength()], items.get(0), 0);
            for (double[] x : items.subList(1, items.size())) {
                assertEquals(3 + 4 + 1, x.length); // N + S + 1: a slack for each inequality
                for (double[] con : cons[0]) assertEquals(0, value(con, x), TOL);
                for (double[] con : cons[1]) assertTrue(value(con, x) >= -TOL);
                for (double[] con : cons[2]) assertTrue(value(con, x) <= TOL);
                // Each of the N = 3 variables must also be nonnegative.
                for (int i = 1; i <= 3; i++) assertTrue(x[i] >= -TOL);
            }
            // After the end, repeated calls keep returning null rather than blocking.
            assertNull(s.nextSolution());
            assertNull(s.nextSolution());
            // The count is 5, so the leading zero item is not counted as a solution.
            assertEquals(5, s.solutionsFound());
            assertTrue(s.isFinished());
        }
    }

    @Test(timeout = 20000)
    public void phaseOneFindsAFeasibleVertex() throws Exception {
        Simplex s = new Simplex();
        s.init(3);
        s.set_eq(new double[]{-1, 1, 1, 1});
        // With no setVerbosity call, the run prints progress, including "Feasible" once it reaches
        // a vertex of x1 + x2 + x3 = 1.
        String out = printed(false, s, 5);
        assertTrue(out, out.contains("Feasible"));
        List<double[]> items = drain(s);
        assertEquals(6, items.size());
        for (double[] x : items.subList(1, items.size())) {
            assertEquals(1, x[1] + x[2] + x[3], TOL);
        }
    }

    // the run stops, and the caller is told instead of blocking
    @Test(timeout = 20000)
    public void noSolutionAndUnboundedPauseTheCaller() throws Exception {
        // Both cases use x1 >= 2; adding x1 <= 1 leaves no point, and without it x1 can grow
        // without limit.
        for (boolean infeasible : new boolean[]{true, false}) {
            Simplex s = new Simplex();
            s.setVerbosity(0);
            s.init(1);
            s.set_geq(new double[]{-2, 1});     // x1 >= 2
            if (infeasible) s.set_leq(new double[]{-1, 1}); // x1 <= 1
            String err = printed(true, s, 50);
            assertTrue(err, err.contains(infeasible ? "No solution" : "Unbounded"));
            try {
                drain(s);
                fail("no Pause");
            } catch (ErrorMsg msg) {
                // The stopped run reaches the caller as ErrorMsg "Pause" rather than a null or a
                // hang.
                assertEquals("Pause", msg.getMessage());
            }
        }
    }

    @Test(timeout = 20000)
    public void workerThreadsGiveTheSameSamples() throws Exception {
        List<double[]> first = null;
        // Simplex(k) for k from 1 to 3 must give an identical item sequence; k = 0 must be
        // rejected.
        for (int k = 1; k <= 3; k++) {
            Simplex s = new Simplex(k);
            s.setVerbosity(0);
            segment(s);
            s.start(8);
            List<double[]> items = drain(s);
            if (first == null) first = items;
            else assertArrayEquals(first.toArray(), items.toArray());
        }
        try {
            new Simplex(0);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 20000)
    public void optimizeFindsTheMaximum() throws Exception {
        Simplex s = new Simplex();
        s.init(2);
        // Maximizing 3x1 + 2x2 under x1 + x2 <= 4, x1 <= 3 and x1 + 3x2 <= 6 peaks at (3, 1),
        // where 9 + 2 = 11.
        s.set_leq(new double[]{-4, 1, 1});
        s.set_leq(new double[]{-3, 1, 0});
        s.set_leq(new double[]{-6, 1, 3});
        s.optimize(new double[]{0, 3, 2});
        assertEquals(11, s.objectiveValue(), TOL);
        assertEquals(3, s.getSolution().vertex[1], TOL);
        assertEquals(1, s.getSolution().vertex[2], TOL);

        s = new Simplex();
        s.init(2);
        // The origin breaks x1 + x2 >= 1, so no feasible point exists yet and optimize must
        // refuse.
        s.set_geq(new double[]{-1, 1, 1});
        try {
            s.optimize(new double[]{0, 1, 1});
            fail("optimized with artificials left");
        } catch (ErrorMsg msg) {
            assertEquals("Need feasible point first!", msg.getMessage());
        }

        s = new Simplex();
        s.init(2);
        // Only x1 is capped relative to x2, so maximizing x2 has no bound.
        s.set_leq(new double[]{-1, 1, -1}); // x1 - x2 <= 1
        try {
            s.optimize(new double[]{0, 0, 1});
            fail("no bound found");
        } catch (ErrorMsg msg) {
            assertEquals("Unbounded", msg.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void pauseThenSamplingGoesOn() throws Exception {
        final boolean[] paused = {true};
        // Pausing is controlled by overriding isPaused; the array serves as a lock shared by the
        // test thread and the run thread.
        Simplex s = new Simplex() {
            @Override
            protected boolean isPaused() {
                synchronized (paused) {
                    return paused[0];
                }
            }
        };
        s.setVerbosity(0);
        segment(s);
        s.start(5);
        int taken = 0;
        try {
            while (true) {
                s.nextSolution();
                taken++;
            }
        } catch (ErrorMsg msg) {
            assertEquals("Pause", msg.getMessage());
        }
        // While paused, at most one item gets through before the pause is reported.
        assertTrue(taken <= 1);
        synchronized (paused) {
            paused[0] = false;
        }
        // Once unpaused, the rest of the run arrives, and the total matches an unpaused run of 5
        // samples plus the leading item.
        assertEquals(6, taken + drain(s).size());
        assertTrue(s.isFinished());
    }

    // the divergence check stops the run
    @Test(timeout = 20000)
    public void aRunStoppedByItsOwnCheckPausesTheCaller() throws Exception {
        Simplex s = new Simplex();
        s.setVerbosity(0);
        s.init(2);
        // Requesting 200 samples here is expected to trip the run's own check before all of them
        // come.
        s.set_leq(new double[]{-1, 1, 0});
        s.set_leq(new double[]{-1, 0, 1});
        s.start(200);
        try {
            drain(s);
            fail("all 200 samples came");
        } catch (ErrorMsg msg) {
            assertEquals("Pause", msg.getMessage());
        }
        assertTrue(s.solutionsFound() < 200);

        // a run thread that the caller interrupts stops the same way, whether the
        // interrupt meets it in a pivot or in a full queue
        for (int run = 0; run < 10; run++) {
            s = new Simplex();
            s.setVerbosity(0);
            segment(s);
            s.start(50);
            // The interrupt comes right after start, so across ten runs it lands at different
            // points of the run.
            s.interrupt();
            s.join();
            try {
                drain(s);
                fail("drained an interrupted run");
            } catch (ErrorMsg msg) {
                assertEquals("Pause", msg.getMessage());
            }
        }
    }
}
