/*
 * Builds arrays of pseudo-random floats from an unseeded Random, so values differ per run.
 */
package JcublasMatrix;

import java.util.Random;

public class JCudaSamplesUtils {
	/**n random floats in [0, 1)*/
	public static float[] createRandomFloatData(int n){
		Random random = new Random();
		float[] x = new float[n];
		for (int i=0; i < n; i++)
			x[i] = random.nextFloat();
		return x;
	}
}
