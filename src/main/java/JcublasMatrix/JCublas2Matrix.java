/**Computes in plain Java on the CPU in place of cuBLAS: no machine here has a GPU, and JCuda's native libraries are not served for every processor.*/
package JcublasMatrix;

/**
 * Column-major, BLAS-style float operations; each one reads and writes only the leading values its
 * sizes name.
 */
public class JCublas2Matrix {
	/**dst = src, rows * cols values*/
	public static void copyVector(int rows, int cols, float[] src, float[] dst){
		System.arraycopy(src, 0, dst, 0, rows * cols);
	}
	
	/**C (m x n) = A (m x k) * B (k x n), column-major; C may be A or B*/
	public static void multiply(int m, int n, int k, float[] A, float[] B, float[] C){
		// Results go to R first, so C may share an array with A or B.
		float[] R = new float[m * n];
		for (int j=0; j < n; j++)
			for (int l=0; l < k; l++)
				for (int i=0; i < m; i++)
					R[j * m + i] += A[l * m + i] * B[j * k + l];
		copyVector(m, n, R, C);
	}
	
	/**A = alpha * A, n values*/
	public static void multScalarMatrix(int n, float alpha, float[] A){
		for (int i=0; i < n; i++)
			A[i] *= alpha;
	}
	
	/**
	 * Sum of the first n values; 0 when n is 0.
	 */
	public static float sumVector(int n, float[] v){
		float sum = 0;
		for (int i=0; i < n; i++)
			sum += v[i];
		return sum;
	}
}
