package simplex;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import qgd.util.ErrorMsg;

/**
 * Simplex Engine.
 *
 * Finds a feasible vertex of the polytope described by the added linear
 * constraints and then produces sample points by walking between vertices
 * with random objectives. Pivoting can be split over several worker threads.
 *
 * sub-classes may over-ride cont_soln() so that the desired model solutions
 * are pre-processed and returned.
 */

// Note:
// - This engine can run in two modes:
//   [a] multi-threaded : pivot rows are split over several worker threads.
//                        This is the current default.
//
//   [b] single threaded: all pivot rows are processed by the calling thread.
//
public class Simplex extends Thread {

    //
    // handy flags
    //

    public static final int INFEASIBLE = 0;
    public static final int FEASIBLE = 1;
    public static final int NOPIVOT = 2;
    public static final int FOUND_PIVOT = 3;
    public static final int UNBOUNDED = 4;

    protected final boolean chooseVertexFromPath = false;
    protected boolean applyCorrectSamplePoint = false;
    protected boolean applyUniformVolumeSampling = false;
    /**
     * If several of these flags are set, interiorPoint applies them in order, so other beats line
     * and line beats volume. Only line sampling feeds sum_ln_k.
     */
    protected boolean applyUniformLineSampling = true;
    protected boolean applyOtherSampling = false;
    protected final boolean applyIntelligentObjective = false;
    protected final boolean saveVertices = false;

    protected final boolean debugChecks = false;
    protected final boolean roundToZero = true;

    protected int verbosity = 1;

    //
    // Core Simplex Elements
    //

    // current tableau and a copy of the initial one //

    Tableau tabl; // CURRENT TABLEAU
    /**
     * Until run() starts, this is the same object as tabl. run() pivots a clone, so this keeps the
     * constraints as added, and correctSamplePoint reads them.
     */
    Tableau initialTabl; // ORIGINAL INFEASIBLE SYSTEM FOR CHECKING SOLUTIONS

    // multi-threading system for the solver //

    PivotThread[] pivotThreads;


    List partialSolutionList; //saving partial solutions

    Random ran;//random source for perturbations and random objectives
    Random randInt;//second random source used for shuffling the constraints

    protected double EPS = 1.0e-14;//used to compare doubles (threshold)
    protected double INF = 1.0E12;  // 'infinity' when ratio-testing
    protected double SML = 1.0E-6;  // small threshold for pivot elements and
    // size of the random perturbation of homogeneous constraints

    protected double[] moca; // current  monte carlo point (a sampled point)

    int nvert; // count number of simplex vertices

    /**
     * Layout of tabl.m[row][col]: rows are the non-basic variables named in rhv, with row 0
     * holding the constants; columns are the constraints, whose basic variables are named in lhv,
     * with column 0 holding the objective. Variables 1..N are original, N+1..N+S are slacks, and
     * negative numbers are artificials.
     */
    protected int N;    // number of original variables
    protected int R;    // number of rows in the tableau
    protected int L;    // number of constraints (columns of the tableau)

    protected int S;    // number of slack variables
    protected int Z;    // number of artificial variables still in the basis

    int lpiv = 0;  // position of left pivot element (in LHV)
    int rpiv = 0;  // positiont of right pivot element (in RHV)
    int lpivq = 0;  // variable number for left-pivot element
    int rpivq = 0;  // variable number for right-pivot element
    double piv = 0.0;  // current pivot value
    double[] obj; // objective function to be optimised through simplex method

    protected double sum_ln_k; // keeps track of sum_ln(k_n) of the sampling steps

    //
    // Multi-Threaded solver -- features
    //

    long startTime;
    int nthreads;

    //
    // Miscellaneous
    //

    Queue solQueue; // queue of sampled points
    int solnsFound; // number of solutions found so far
    int nSolutions; // number of solutions requested, 0 means no limit


    //
    // Core Simplex Solver
    //


    protected Solution currSol;

    DecimalFormat fmt = new DecimalFormat();//number format

    //
    // Constructors and Initialization
    //

    int[] shuffledConstraints;
    int nextConstraintIndex;
    // simplex can run in two modes:
    //   1] single threaded       | nthreads = 1
    //   2] multi-threaded        | nthreads = 2+
    // default is 2

    public Simplex() {
        this(2);
    }

    public Simplex(int nthreads) {

        if (nthreads < 1) {
            throw new IllegalArgumentException("nthreads must be > 0");
        }

        this.nthreads = nthreads;

        //
        // Set number formatter used by the progress messages
        //

        fmt = new DecimalFormat();
        fmt.setMinimumFractionDigits(6);
        fmt.setMaximumFractionDigits(6);
    }

    /**
     * init() replaces ran with seed 0, so this takes effect only when called after init().
     */
    public void initRan(int seed) {
        ran = new Random(seed);
    }

    public void init(int nCols) {

        //
        // initialise core-engine elements
        //

        this.N = nCols;
        moca = null;
        R = N;
        Z = S = L = 0;
        ran = new Random(0);
        randInt = new Random(0);

        tabl = new Tableau(N + 1);
        initialTabl = tabl;

        // lhv[0] = 0 fills column 0, so constraint k sits in column k.
        tabl.lhv.add(0);

        for (int k = 0; k <= N; k++) {
            tabl.add(new double[N + 1]);
            tabl.rhv.add(k);
        }

        nvert = 0;

        //
        // initialise the solution queue and the pivot worker threads
        //

        solQueue = new Queue(10);
        initPivotThreads(nthreads);

    }

    /**
     * Each worker counts itself active from its constructor and goes idle at its first wait.
     * Waiting for PTactive == 0 ensures every worker is parked before pivot hands out rows.
     */
    protected void initPivotThreads(int nthreads) {
        if (nthreads > 1) {
            // the workers of an earlier init end, so each init leaves only its own
            if (pivotThreads != null)
                for (int i = 0; i < pivotThreads.length; i++) pivotThreads[i].interrupt();
            pivotThreads = new PivotThread[nthreads];
            for (int i = 0; i < pivotThreads.length; i++) {
                pivotThreads[i] = new PivotThread(i);
                // Daemon workers do not keep the JVM alive.
                pivotThreads[i].setDaemon(true);
            }

            try {
                synchronized (PTlock) {
                    for (int i = 0; i < pivotThreads.length; i++) {
                        pivotThreads[i].start();
                    }
                    // wait until all workers are idle
                    do {
                        PTlock.wait();
                    } while (PTactive != 0);
                }
            } catch (InterruptedException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    //
    // Core-Engine implementation for Simplex
    //

    public void set_eq(double con[]) {
        // Adds con[0] + sum con[i]*x_i = 0 through a new artificial basic variable. The sign is
        // flipped so that its constant starts at 0 or above. The caller's array is changed in
        // place.
        if (con[0] < 0.0)
            for (int i = 0; i <= N; i++)
                con[i] = -con[i];

        L++;
        Z++;

        tabl.lhv.add(-Z);
        extendColumns(L);

        for (int i = 0; i <= N; i++)
            if (i == 0 || Math.abs(con[i]) > EPS)
                tabl.m[i][L] = con[i];
    }

    /**
     * Adds con[0] + sum con[i]*x_i >= 0 with a slack as the basic variable. A negative constant is
     * negated and handled as <=.
     */
    public void set_geq(double con[]) {
        if (con[0] < 0) {
            for (int i = 0; i <= N; i++)
                con[i] = -con[i];
            set_leq(con);
            return;
        }
        L++;
        S++;

        tabl.lhv.add(N + S);
        extendColumns(L);

        for (int i = 0; i <= N; i++) {
            if (i == 0 || Math.abs(con[i]) > EPS) {
                // At i == 0 this moves con[0] off zero, so in the later iterations con[0] != 0 and
                // the coefficients stay as given. Only the constant gains up to SML.
                if (con[0] == 0) con[i] += SML * ran.nextDouble();
                tabl.m[i][L] = con[i];
            }
        }
    }

    /**
     * Adds con[0] + sum con[i]*x_i <= 0. A constant of 0 or below is negated and handled as >=. A
     * positive constant needs an artificial basic variable plus a new non-basic slack row with
     * entry 1.0 in this column.
     */
    public void set_leq(double con[]) {
        if (con[0] <= 0.0) {
            for (int i = 0; i <= N; i++) {
                con[i] = -con[i];
            }
            set_geq(con);
            return;
        }
        L++;
        S++;
        Z++;

        tabl.lhv.add(-Z);
        extendColumns(L);

        for (int i = 0; i <= N; i++)
            if (i == 0 || Math.abs(con[i]) > EPS) { //blocker for storing '0' values
                if (con[0] == 0) {
                    con[i] += SML * ran.nextDouble();
                }
                tabl.m[i][L] = con[i];
            }

        R++;
        tabl.rhv.add(N + S);
        double[] newrow = new double[L + 1];
        extendColumns(L + 1);
        newrow[L] = 1.0;
        tabl.add(newrow);

    }

    // 0 -- no messages, >= 1 : progress messages
    public void setVerbosity(int verb) {
        verbosity = verb;
    }

    public synchronized void start() {
        start(0);
    }

    /**
     * Negative counts become 0, meaning no limit. As with Thread.start, this can succeed only once
     * per object.
     */
    public synchronized void start(int nSolutions) {
        this.nSolutions = (nSolutions < 0) ? 0 : nSolutions;
        super.start();
    }

    public void run() {
        try {
            synchronized (this) {
                solnsFound = 0;
            }

            partialSolutionList = new ArrayList(Math.max(N + S, R));
            sum_ln_k = 0.0; // keeps track of sum_ln(k_n)

            //
            // work on a copy of the initial tableau
            //

            try {
                tabl = (Tableau) initialTabl.clone();
            } catch (CloneNotSupportedException e) {
                System.err.println("Unexpected: " + e.getMessage());
                System.exit(1);
            }

            // Fisher-Yates shuffle of constraint numbers 1..L. randInt is seeded in init(), so the
            // order repeats per init.
            shuffledConstraints = new int[L];
            for (int i = 1; i <= L; i++) {
                shuffledConstraints[i - 1] = i;
            }
            for (int i = 0; i < L; i++) {
                int j = i + randInt.nextInt(L - i);
                int tmp = shuffledConstraints[i];
                shuffledConstraints[i] = shuffledConstraints[j];
                shuffledConstraints[j] = tmp;
            }
            nextConstraintIndex = 0;

            findFeasible();

            // The first item handed to consumers is a zero-filled array of getSolutionLength()
            // entries. It is not counted in solnsFound.
            solQueue.enqueue(new double[getSolutionLength()]);
            saveNextSolution();


            //
            // start sampling from the first feasible vertex
            //

            moca = currSol.vertex.clone();
            // Clamped to zero so that interiorPoint starts from a non-negative point.
            for (int i = 1; i <= N + S; i++) {
                if (moca[i] < 0.0) {
                    System.err.println("Negative interior point coordinate. moca["
                            + i + "] = " + moca[i]);
                    moca[i] = 0.0;
                }
            }

            //
            // produce further solutions until enough are found
            //

            while (true) {
                double[] result = cont_soln();

                // Blocks while the queue already holds 10 undelivered samples. Enqueue and count
                // on the queue's monitor, so nextSolution never sees the last sample gone but
                // the run unfinished; the wait for room releases that monitor.
                synchronized (solQueue) {
                    solQueue.enqueue(result);  // put the result into the queue
                    synchronized (this) {
                        ++solnsFound;

                        if (!isFinished())
                            continue;
                    }
                }
                break;

            }
        } catch (InterruptedException e) {
            // whatever stops the run, a waiting consumer gets "Pause" instead of blocking
            solQueue.interrupt();
            System.err.println(e.getMessage());
        } catch (ErrorMsg msg) {
            solQueue.interrupt();
            System.err.println(msg.getMessage());
        }
    }

    public double[] nextSolution() throws ErrorMsg, InterruptedException {
        // Returns null only when nothing is queued and the run has finished. Otherwise it blocks,
        // and it throws ErrorMsg "Pause" after the queue is interrupted.
        synchronized (solQueue) {
            if (solQueue.isEmpty() && isFinished()) {
                return null;
            }
            return solQueue.dequeue();
        }
    }

    public int getSolutionLength() {
        return N + 1;
    }

    public synchronized int solutionsFound() {
        return solnsFound;
    }

    public synchronized boolean isFinished() {
        // nSolutions of 0 never finishes.
        return nSolutions != 0 && solutionsFound() == nSolutions;
    }

    /**
     * Wakes a consumer blocked in dequeue before pausing.
     */
    private void waitIfPaused() throws InterruptedException {
        if (isPaused()) {
            solQueue.interrupt();
            synchronized (this) {
                do {
                    wait(100);
                } while (isPaused());
            }
        }
    }

    protected void startNewObjective() {
        partialSolutionList.clear();
        if (obj == null)
            obj = new double[N + S + 1];
        // Each coefficient is uniform in [-0.5, 0.5). The array keeps the length from its first
        // call.
        for (int i = 0; i < obj.length; i++) obj[i] = ran.nextDouble() - 0.5;
        setObjective(obj);
    }

    protected double[] cont_soln()
            throws ErrorMsg, InterruptedException {

        if (needFeasible())
            throw new ErrorMsg("Need feasible point first!");
        startNewObjective();

        while (true) {
            waitIfPaused();

            int pivResult = pivot();
            if (pivResult != UNBOUNDED) {
                savePartialSolution();
            }

            // After phase one Z is already 0, so FEASIBLE here only means a pivot was done.
            switch (pivResult) {
                case FEASIBLE:
                    simpwalk_progress(++nvert);
                    continue;

                // NOPIVOT is the optimum for this random objective, and its vertex becomes
                // currSol.
                case NOPIVOT:
                    simpwalk_progress(++nvert);
                    saveNextSolution();
                    return interiorPoint();

                case UNBOUNDED:
                    solQueue.interrupt();
                    throw new ErrorMsg("Unbounded");

                default:
                    solQueue.interrupt();
                    throw new ErrorMsg("Unexpected pivot result: " + pivResult);
            }
        }
    }

    protected void saveNextSolution() throws ErrorMsg {

        currSol = getSolution();
    }

    /**
     * Non-basic variables stay 0, and each basic variable takes its column's row-0 value. This
     * needs Z == 0: an artificial still in lhv would give a negative index.
     */
    protected Solution getSolution() throws ErrorMsg {
        Solution s = new Solution();
        s.lhv = new int[L + 1];
        s.vertex = new double[N + S + 1];

        double[] row0 = tabl.m[0];
        s.lhv[0] = tabl.lhv.data[0];
        s.vertex[0] = row0[0];
        for (int i = 1; i <= L; i++) {
            int lhi = tabl.lhv.data[i];
            s.lhv[i] = lhi;
            s.vertex[lhi] = row0[i];
        }

        return s;
    }

    protected void savePartialSolution() throws ErrorMsg {
        if (!saveVertices) {
            return;
        }
    }

    protected void simpwalk_progress(int it) {
        if (verbosity > 0 && it % 10 == 0) {
            message("[model " + (solutionsFound() + 1) + "]  "
                    + "[step " + it + "]  "
                    + "inc " + fmt.format(objectiveValue()));
        }
    }

    //
    // Simplex solver: core methods
    //

    protected boolean needFeasible() {
        return (Z > 0);
    }

    /**
     * Phase-one objective: minus the sum of the artificials. For artificials with constants 3 and
     * 5, m[0][0] starts at -8, and feasibility is reached when none remain.
     */
    protected void auxilObj() {
        for (int i = 0; i <= R; i++) {
            double[] ri = tabl.m[i];

            ri[0] = 0.0;
            for (int j = 1; j <= L; j++) {
                if (tabl.lhv.data[j] < 0) {
                    ri[0] -= ri[j];
                }
            }
        }
    }

    /**
     * Returns as soon as the last artificial leaves, not at the optimum of the auxiliary
     * objective. NOPIVOT while Z > 0 means the artificials cannot all reach zero.
     */
    private void findFeasible() throws ErrorMsg, InterruptedException {

        if (!needFeasible()) {
            message("Already feasible");
            return;
        }
        auxilObj();
        startTime = System.currentTimeMillis();
        int it = 1;
        while (true) {
            waitIfPaused();

            switch (pivot()) {
                case FEASIBLE:
                    simplex_progress(it);
                    message("Feasible");
                    return;

                case NOPIVOT:
                    solQueue.interrupt();
                    throw new ErrorMsg("No solution");

                case UNBOUNDED:
                    solQueue.interrupt();
                    throw new ErrorMsg("Unbounded");

                default:
                    simplex_progress(it);
                    ++it;
            }
        }
    }

    public void optimize(double[] objective) throws ErrorMsg, InterruptedException {
        if (needFeasible())
            throw new ErrorMsg("Need feasible point first!");

        setObjective(objective);
        int it = 1;
        while (true) {
            waitIfPaused();

            switch (pivot()) {
                case FEASIBLE:
                    simplex_progress(it++);
                    continue;

                case NOPIVOT:
                    message("Found solution");
                    return;

                case UNBOUNDED:
                    solQueue.interrupt();
                    throw new ErrorMsg("Unbounded");

                default:
                    simplex_progress(it++);
            }
        }
    }

    //
    // helper elements
    //

    protected void message(String m) {
        System.out.println(m);
    }

    protected void errMessage(String m) {
        System.err.println(m);
    }

    protected boolean isPaused() {
        return false;
    }

    //
    // tableau manipulators
    //

    public void verbose() {
        System.out.print("\n-------------------------------------------------\n");
        System.err.println("L=" + L + " R=" + R + " S=" + S + " N=" + N + " tabl.rhv.size=" + tabl.rhv.size + " tabl.lhv.size=" + tabl.lhv.size + " tabl.size=" + tabl.size);

        // print out the header with the right-hand variables
        System.out.print(fw(-2));
        for (int y = 0; y <= R; y++) {
            System.out.print(fw(tabl.rhv.data[y]));
        }
        System.out.println();
        System.out.println();

        // now print out each row
        for (int x = 0; x <= L; x++) {
            System.out.print(fw(tabl.lhv.data[x]));
            for (int y = 0; y <= R; y++) {
                double val = tabl.m[y][x];
                System.out.print(fw(val));
            }
            System.out.println();
        }
        System.err.println("**************************************");

        for (int i = 0; i < tabl.size; i++) {
            for (int j = 0; j < tabl.m[i].length; j++) {
                System.err.print(tabl.m[i][j] + " ");
            }
            System.err.println();
        }

    }

    /**
     * Sets column 0 of each row to the objective coefficient of that row's variable, plus the
     * entries times the coefficients of the basic variables. Only indices 0..N take coefficients;
     * slacks and artificials count as 0. For obj[1] = 2 with x1 basic at constant 3, m[0][0] =
     * obj[0] + 6.
     */
    protected void setObjective(double[] objective) {

        for (int i = 0; i <= R; i++) {
            double[] ri = tabl.m[i];

            int rhi = tabl.rhv.data[i];
            if (N >= rhi && rhi >= 0)
                ri[0] = objective[rhi];
            else
                ri[0] = 0.0;

            for (int j = 1; j <= L; j++) {
                int lhi = tabl.lhv.data[j];

                if (N >= lhi && lhi >= 0)
                    ri[0] += ri[j] * objective[lhi];
            }
        }
    }

    protected int infeasibility() {
        return Z;
    }

    protected double objectiveValue() {
        return tabl.m[0][0];
    }

    protected void simplex_progress(int it) {
        // Reports every 16 steps.
        if (verbosity > 0 && (it & 15) == 0) {
            long tim = System.currentTimeMillis() - startTime;
            if (needFeasible()) {
                // -objectiveValue() is the summed value of the remaining artificials.
                message("[infeas " + infeasibility() + "]  "
                        + "[step " + it + "]  dec "
                        + fmt.format(-objectiveValue()) + "  time=" + tim);
            } else {
                message("step " + it + "]  inc " + fmt.format(objectiveValue()));
            }
        }
    }

    //
    // Simplex store and recall methods
    //

    protected double[] interiorPoint()
            throws ErrorMsg {
        return interiorPoint(ran.nextDouble());
    }

    /**
     * Moves moca along the line from the current vertex through the previous sample. The factor k
     * is at most the largest value that keeps every basic coordinate non-negative. k = 1 gives the
     * previous point again.
     */
    protected double[] interiorPoint(double random)
            throws ErrorMsg {
        // step factor towards the previous sample point
        double scale = 0.0;

        // we can find the largest scale (vector) which will keep all
        // coordinates positive.
        double min_scale = INF;

        int nobounds = 0;

        //
        // work out scale factor for scale vector
        //

        // scan through all variables of the current basis
        for (int i = 1; i < currSol.lhv.length; i++) {
            int vr = currSol.lhv[i]; // original tabl index (good for moca as well!)
            double crd = currSol.vertex[vr]; // coordinate of the current vertex
            double mcrd = moca[vr];  // corresponding monte carlo point

            double diff = crd - mcrd;

            // Only coordinates that shrink toward the vertex can limit k. A non-basic coordinate
            // is 0 at the vertex, so its diff is never positive.
            if (diff > SML) {
                // For crd = 4 and mcrd = 1, diff is 3, so k must stay at or below 4/3.
                double min_scaletmp = crd / diff;
                if (min_scaletmp < min_scale) {
                    min_scale = min_scaletmp;
                    if (applyUniformVolumeSampling) {
                        // Draws k with density proportional to k^(N-1).
                        scale = min_scale * Math.pow(1.0 - random, 1.0 / N);
                    }
                    if (applyUniformLineSampling) { // adjust for line-sampling
                        // Gives k uniform in (0, min_scale]. With random = 0.25 and min_scale =
                        // 4/3, k = 1.
                        scale = min_scale * (1.0 - random);
                    }
                    if (applyOtherSampling) {
                        scale = min_scale * (Math.acos(2.0 * random - 1.0) / Math.PI);
                    }
                }
                if (crd + SML < diff) {
                    System.err.println("Something fishy here " + crd + " " + diff);
                }
            } else {
                // this coordinate does not limit the step
                nobounds++;
            }
        }

        // When no coordinate limits k, moca is left unchanged.
        if (nobounds != currSol.lhv.length - 1) {
            if (min_scale > INF / 2) {
                throw new ErrorMsg("Scale (" + min_scale + ") is very large?!");
            }

            // k = 1 reproduces the previous feasible point, so the bound must be at least 1. 0.99
            // leaves room for rounding.
            if (min_scale < 0.99) {
                throw new ErrorMsg("Scale (" + min_scale + ") shouldn't be < 1!");
            }

            if (applyUniformLineSampling) {
                sum_ln_k += Math.log(scale);
                // The mean of ln(k) per solution found must not be positive.
                if (sum_ln_k / solutionsFound() > 0) {
                    throw new ErrorMsg("Diverging errors detected. Stopping.");
                }
            }

            // do the monte carlo step
            double[] old = moca.clone();
            for (int i = 1; i <= N + S; i++) {
                moca[i] = currSol.vertex[i] + scale * (moca[i] - currSol.vertex[i]);
                if (moca[i] < 0) {
                    System.err.println("Negative interior point coordinate \n"
                            + "moca[i] = currSol.vertex[i] + k * (moca[i] - currSol.vertex[i]);\n"
                            + "[i=" + i + "] "
                            + moca[i]
                            + " = " + currSol.vertex[i]
                            + " + " + scale
                            + " * (" + old[i] + " - " + currSol.vertex[i] + ");");
                }
            }
        } else System.err.println("HUH?!");

        if (applyCorrectSamplePoint) {
            correctSamplePoint(moca);
        }

        // Returns a copy, so later steps of moca leave queued samples unchanged. It has N+S+1
        // entries, including the slack coordinates.
        double[] res = new double[N + S + 1];
        System.arraycopy(moca, 0, res, 0, res.length);
        return res;
    }

    private void correctSamplePoint(double[] moca) {
        // recompute the slack values from the initial constraints
        for (int j = 1; j < initialTabl.lhv.size; j++) {
            int slack = 0;

            // get sum of other elem and positives
            double sum = initialTabl.m[0][j];
            for (int i = 1; i < initialTabl.rhv.size; i++) {

                int rhv =
                        initialTabl.rhv.data[i];

                // if this is a variable, just add its contribution
                if (1 <= rhv && rhv <= N) {
                    // moca + max(0, -moca) equals max(moca, 0), so negative original coordinates
                    // count as zero.
                    sum += initialTabl.m[i][j] * (moca[rhv] + Math.max(0.0, -moca[rhv]));
                } else if (initialTabl.m[i][j] != 0) {
                    // we have a slack variable
                    if (slack != 0) {
                        System.err.println("HELP!");
                        System.exit(1);
                    } else {
                        slack = rhv;
                        if (slack >= moca.length) {
                            System.err.println("1) About to go out of bounds! " + slack);
                            System.exit(1);
                        }
                    }
                }
            }

            // if this is an equality constraint, check that it still holds
            if (initialTabl.lhv.data[j] < 0) {
                // we're an equality!
                if (slack == 0) {
                    if (Math.abs(sum) > EPS) {
                        System.err.println("Equality constraint broken! " + sum);
                    }
                    // go on to next constraint!
                    continue;
                } else {
                    // take the negative needed to equalise with for
                    // later correction of slack
                    sum *= -1.0;
                }
            } else {
                // For a >= constraint, the slack is the column's basic variable and equals sum.
                slack = initialTabl.lhv.data[j];
                if (slack >= moca.length) {
                    System.err.println("3) About to go out of bounds! " + slack);
                    System.exit(1);
                }
            }
            if (slack <= N) {
                System.err.println("Invalid slack! " + slack);
                System.exit(1);
            }
            moca[slack] = sum;
        }
    }

    //
    // Selects the left- and right-pivot positions in the tableau.
    //
    // Among the rows with a positive 0'th component, each row's best column is
    // the one with the smallest ratio -tabl[0][col] * tabl[row][0] / tabl[row][col]
    // over the entries below -SML; the chosen row is the one whose best ratio
    // is greatest. Ties within EPS are broken by the variable numbers to avoid
    // cycling.
    //

    protected int choosePivot() { // returns NOPIVOT, FOUND_PIVOT or UNBOUNDED
        // Returns NOPIVOT when no row has a positive objective coefficient, which means the
        // objective (maximised) can rise no further.
        int ans = NOPIVOT;
        int row;
        double prev_bestv = 0;  // best row value and its ratio
        double prev_bestr = 0;
        rpivq = 0;
        lpivq = 0;
        rpiv = 0;
        lpiv = 0;

        // for all rows, do:
        for (row = 1; row <= R; ++row) {
            int my_rhv = tabl.rhv.data[row]; // new row pivot, for later greatest test

            double[] cur_row = tabl.m[row];
            double my_pivo_val = cur_row[0];

            int col, best_col = 0, my_lhv = 0; // new row/col, for later greatest test
            double my_right_val = 0.0;// entry of the current column
            double my_bestr = 0.0;

            // only rows with a larger value can become the pivot row
            if (my_pivo_val > prev_bestv) {
                // Only rows whose objective coefficient exceeds that of the best row so far are
                // examined. Skipped rows are not tested for unboundedness.
                ans = FOUND_PIVOT;

                // for all columns
                for (col = 1; col <= L; ++col) {
                    if (cur_row[col] == 0) continue;
                    my_right_val = cur_row[col];
                    double coef = tabl.m[0][col]; // objective row coefficient
                    int cur_lhv = tabl.lhv.data[col]; // new col pivot, for later greatest test

                    // generate the ratio
                    if (my_right_val < -SML) {

                        // The ratio is the objective gain if this column's basic variable leaves.
                        // The smallest ratio in a row marks the first basic variable to reach
                        // zero. For coef = 3, pivot value 2 and entry -1.5, the gain is 3*2/1.5 =
                        // 4.
                        double cur_ratio = -coef * my_pivo_val / my_right_val;
                        if (best_col == 0) { // best is undefined, therefore choose

                            best_col = col;
                            my_bestr = cur_ratio;
                            my_lhv = cur_lhv;

                            continue;
                        }

                        // ties within EPS are decided by the variable numbers
                        boolean goodPivot =
                                (Math.abs(cur_ratio - my_bestr) < EPS)
                                        ?
                                        (
                                                (cur_lhv > 0 && my_lhv > 0)
                                                        ? (cur_lhv > my_lhv) //for both slacks, choose the most 'positive'
                                                        : cur_lhv < my_lhv
                                        ) //otherwise choose most 'negative'
                                        : cur_ratio < my_bestr;

                        // On a tie, if both variable numbers are positive the larger one wins;
                        // otherwise the smaller one wins. This makes an artificial, whose number
                        // is negative, leave before a slack or original variable.
                        if (goodPivot) {
                            best_col = col;
                            my_bestr = cur_ratio;
                            my_lhv = cur_lhv;
                        }
                    }
                } // end of for

                //only do if piv_column found for current row
                if (best_col == 0) {
                    // A row with a positive coefficient and no entry below -SML can grow without
                    // hitting any bound, so the search stops at once.
                    ans = UNBOUNDED;
                    return ans; // return from choosepiv!
                }

                boolean chosenPivot;
                if (lpiv == 0) { // n/a first time
                    chosenPivot = true;

                } // only for after first option has been found
                else if (Math.abs(my_bestr - prev_bestr) < EPS) {
                    // within bounds: prefer the smaller row variable
                    chosenPivot = (my_rhv < rpivq);

                } else {
                    chosenPivot = (my_bestr > prev_bestr);
                }

                if (chosenPivot) {
                    // if here, it is the new best pivot so far
                    lpiv = best_col;
                    rpiv = row;
                    lpivq = my_lhv;
                    rpivq = my_rhv;
                    piv = cur_row[best_col];

                    prev_bestr = my_bestr;
                    prev_bestv = my_pivo_val;
                }
            }
        } // end

        return ans;
    }

    // scale current row value
    protected void startPivot() {
        // This must run before doPivot, because the other rows are updated from the scaled pivot
        // row. For piv = -2, the row [4, -2, 6] becomes [-2, 1, -3], and then the pivot entry is
        // set to -0.5.
        double[] rp = tabl.m[rpiv];

        for (int i = 0; i <= L; i++) {
            rp[i] /= piv;
        }
        rp[lpiv] = 1.0 / piv;
    }

    // returns true once no artificial variables remain
    protected boolean finishPivot() {
        // This must run after every row is updated, because it may remove row rpiv. When an
        // artificial leaves the basis, its row is dropped so it never re-enters, and Z and R fall
        // together. Once Z is 0 this returns true on every pivot.
        int old_lhv = tabl.lhv.data[lpiv];
        int old_rhv = tabl.rhv.data[rpiv];
        tabl.lhv.data[lpiv] = old_rhv;

        if (old_lhv < 0) {
            // an artificial variable left: drop its row
            tabl.rhv.remove(rpiv);
            tabl.remove(rpiv);
            Z--;
            R--;
        } else {
            tabl.rhv.data[rpiv] = old_lhv;
        }
        return (Z == 0);
    }

    protected int getR() {
        return R;
    }

    //
    // These are the TRUE MULTI-THREADING methods
    //

    protected int pivot() throws InterruptedException {
        int pivChoice = choosePivot();

        if (pivChoice != FOUND_PIVOT) return pivChoice;

        // a_ij * a_r0 / a_rj
        startPivot();
        int R = getR();

        if (nthreads == 1) doPivot(0, R + 1);
        else {
            // Rows 0..R are split into ranges of step rows each. For R+1 = 10 and 4 threads, step
            // is 3, giving [0,3) [3,6) [6,9) [9,10). For R+1 = 5 it is 2, so only 3 workers get a
            // range.
            int step = (int) Math.ceil((R + 1) / (double) nthreads);
            int i = 0;

            try {
                synchronized (PTlock) {
                    for (int j = 0; j < R + 1; j += step) {
                        int k2 = Math.min(j + step, R + 1);
                        pivotThreads[i++].reset(j, k2);
                    }
                    // Waiting for PTstarted to reach i before waiting on PTactive matters:
                    // PTactive can still be 0 before any worker has woken, and pivot would then
                    // return before the rows are updated.
                    PTstarted = 0;
                    PTlock.notifyAll();
                    while (PTstarted != i) {
                        PTlock.wait();
                    }
                    while (PTactive != 0) {
                        PTlock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // the workers may still be updating rows, so the pivot must not be finished
                System.err.println(e.getMessage());
                throw e;
            }
        }

        if (finishPivot())
            return FEASIBLE;
        return INFEASIBLE;
    }

    /**
     * Handles rows start..end-1, skipping the pivot row. Each row writes only its own array, so
     * disjoint ranges can run on separate threads. Row 0 (constants) and column 0 (objective) are
     * updated like any other.
     */
    protected void doPivot(int start, int end) {
        // a_ij * a_r0 / a_rj
        double[] rp = tabl.m[rpiv];
        for (int i = start; i < end; i++) {
            if (i == rpiv) continue;
            double[] ri = tabl.m[i];
            double old_i_lpiv = ri[lpiv];

            for (int j = 0; j <= L; j++) {
                if (j == lpiv) continue;
                // Results with magnitude below EPS are stored as exactly 0.
                double va = ri[j] - rp[j] * old_i_lpiv;
                if (Math.abs(va) < EPS) va = 0;
                ri[j] = va;
            }

            ri[lpiv] = old_i_lpiv / -piv;
            if (Math.abs(ri[lpiv]) < EPS) ri[lpiv] = 0;
        }
    }

    private StringBuffer fw(Integer i) {
        StringBuffer res = new StringBuffer(i.toString());
        while (res.length() < 8)
            res.insert(0, " ");
        return res;
    }

    private StringBuffer fw(int i) {
        StringBuffer res = new StringBuffer("" + i);
        while (res.length() < 8)
            res.insert(0, " ");
        return res;
    }

    private StringBuffer fw(double i) {
        final DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        StringBuffer res = new StringBuffer(df.format(i));
        while (res.length() < 8)
            res.insert(0, " ");
        return res;
    }

    /**
     * Only rows already present are widened, to j+10 entries, with the new entries 0.
     */
    private void extendColumns(int j) {
        for (int i = 0; i < tabl.size; i++) {
            double[] ti = tabl.m[i];
            if (j >= ti.length) {
                double[] newm = new double[j + 10];
                System.arraycopy(ti, 0, newm, 0, ti.length);
                tabl.m[i] = newm;
            }
        }
    }


    //
    // Resizable containers for the tableau
    //

    // wrappers for double/int that can be dynamically re-sized
    private class IntArray {
        public int[] data;
        public int size;

        private IntArray() {
        }

        public IntArray(int initSize) {
            data = new int[initSize];
            size = 0;
        }

        public void add(int v) {
            if (data.length == size) {
                int[] ndata = new int[data.length + 10];
                System.arraycopy(data, 0, ndata, 0, data.length);
                data = ndata;
            }
            data[size] = v;
            size++;
        }

        /**
         * Later entries shift down one place. Tableau.remove at the same index keeps rhv aligned
         * with the rows.
         */
        public void remove(int j) {
            if (size == 0) return;
            if (j < size - 1) System.arraycopy(data, j + 1, data, j, (size - 1) - j);
            size--;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            IntArray copy = new IntArray();

            copy.data = data.clone();
            copy.size = size;

            return copy;
        }
    }

    private class Tableau {

        public IntArray lhv; // variables in the lefthand side
        public IntArray rhv; // variables in the righthand side

        public double[][] m; // the 'core tableau'
        public int size;

        private Tableau() {
        }

        public Tableau(int initSize) {
            m = new double[initSize][];
            rhv = new IntArray(initSize);
            lhv = new IntArray(initSize);
            size = 0;
        }

        /**
         * Each row array is copied, so pivots on the clone leave this tableau unchanged.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            Tableau tabl = new Tableau();

            tabl.lhv = (IntArray) lhv.clone();
            tabl.rhv = (IntArray) rhv.clone();

            tabl.m = new double[size][];
            tabl.size = size;
            for (int i = 0; i < tabl.m.length; i++) {
                tabl.m[i] = m[i].clone();
            }

            return tabl;
        }

        public void add(double[] mi) {
            if (m.length == size) {
                double[][] nm = new double[m.length + 10][];
                System.arraycopy(m, 0, nm, 0, m.length);
                m = nm;
            }
            m[size] = mi;
            size++;
        }

        public void remove(int y) {
            if (size == 0) return;
            if (y < size - 1) System.arraycopy(m, y + 1, m, y, (size - 1) - y);
            size--;
        }
    }

    //
    // Pivot worker threads
    //

    private Object PTlock = new Object();
    private volatile int PTactive = 0;
    private volatile int PTstarted = 0;

    private class PivotThread extends Thread {
        public final int id;
        private int startRow, endRow;
        private volatile boolean done;

        public PivotThread(int id) {
            synchronized (PTlock) {
                this.id = id;

                // Counted as active and started until run() first parks.
                done = false;

                ++PTactive;
                ++PTstarted;
            }
        }

        /**
         * Setting done to false is the signal; the caller must notifyAll on PTlock.
         */
        public void reset(int startRow, int endRow) {
            synchronized (PTlock) {
                done = false; // reset for the next iteration
                this.startRow = startRow;
                this.endRow = endRow;
            }
        }

        public void run() {
            try {
                while (true) {
                    synchronized (PTlock) {
                        done = true;
                        --PTactive;
                        PTlock.notifyAll();

                        while (done) { // continue until next reset
                            PTlock.wait();
                        }
                        ++PTactive;
                        ++PTstarted;
                    }

                    // Runs outside the lock so workers overlap. The pivot fields were set before
                    // reset was called under PTlock.
                    doPivot(startRow, endRow);
                }
            } catch (InterruptedException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    //
    // creates Solutions
    //

    public class Solution {
        public double[] vertex;
        public int[] lhv; //note, wasting one storage spot, just
        // so in-phase with the Simplex tableau system

        protected Object clone() throws CloneNotSupportedException {
            Solution v = new Solution();
            v.vertex = vertex.clone();
            v.lhv = lhv.clone();
            return v;
        }
    }
    //
    // Creates queue of Solutions
    //

    protected class Queue {
        int head, tail, size, count;
        double[][] q;
        boolean isInterrupted;

        public Queue(int size) {
            this.size = size;
            q = new double[size][];
            count = 0;
            head = tail = 0;
            isInterrupted = false;
        }

        /**
         * Blocks while full. A new item cancels a pending interrupt.
         */
        public synchronized void enqueue(double[] obj)
                throws ErrorMsg, InterruptedException {
            while (isFull()) wait();

            isInterrupted = false;
            q[tail] = obj;
            tail = ++tail % size;
            ++count;
            notifyAll();  // notify all blocked dequeue's
        }

        /**
         * An interrupt turns into one ErrorMsg "Pause", after which the flag is cleared.
         */
        public synchronized double[] dequeue()
                throws ErrorMsg, InterruptedException {
            if (isInterrupted) {
                isInterrupted = false;
                throw new ErrorMsg("Pause");
            }

            while (isEmpty()) {
                wait();
                if (isInterrupted) {
                    isInterrupted = false;
                    throw new ErrorMsg("Pause");
                }
            }

            double[] obj = q[head];
            head = ++head % size;
            --count;

            notifyAll(); // notify all blocked enqueue's
            return obj;
        }

        public synchronized boolean isFull() {
            return count == size;
        }

        public synchronized boolean isEmpty() {
            return count == 0;
        }

        public synchronized void interrupt() {
            isInterrupted = true;
            notifyAll();
        }
    }
}
