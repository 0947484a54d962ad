import java.util.Arrays;

import simplex.Simplex;

/**
 * Samples the triangle x1 <= 1, x2 <= 1, x1 + x2 >= 1 and prints each point.
 */
public class Sample {

    /**
     * Each constraint is con[0] + con[1]*x1 + con[2]*x2 compared with zero.
     */
    public static void main(String[] args) throws Exception {
        Simplex simplex = new Simplex();
        simplex.init(2);
        simplex.set_leq(new double[]{-1, 1, 0}); // x1 <= 1
        simplex.set_leq(new double[]{-1, 0, 1}); // x2 <= 1
        simplex.set_geq(new double[]{-1, 1, 1}); // x1 + x2 >= 1
        simplex.start(5);

        double[] sample;
        // Null ends a finished run; a run that stopped early throws ErrorMsg instead.
        while ((sample = simplex.nextSolution()) != null) {
            System.out.println(Arrays.toString(sample));
        }
    }
}
