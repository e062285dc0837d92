/*
 * Image routines on raw 8-bit pixel buffers: a 5x5 Laplacian sharpen built on a per-pixel kernel
 * sum, a gamma or spline-curve lookup table applied per channel, and a printer halftoning pass.
 * The halftoning first turns optical-density readings into descending gray levels with
 * PrinterOdToOrder. It then snaps each pixel of a one-channel image to the nearest level and
 * pushes the rounding error, one unit at a time, into neighbours in the input buffer that are not
 * yet processed. Samples are read with &0xFF so bytes count as 0..255. Some routines use rows
 * padded to a multiple of 4 bytes and others use dense rows, so callers must size each buffer to
 * match.
 */
package utils;

public class ErrorDiffusion {
	
public static int _abs(int n) { return (n < 0) ? -n : n; }
public static float fabs(float n) { return (n < 0) ? -n : n; }

/**
 * Method codes for BuildTable: NORMAL_GAMMA selects a power curve, CUSTOM_CURVE selects the spline
 * through 11 user points.
 */
public static final int NORMAL_GAMMA = 0;
public static final int CUSTOM_CURVE = 1;

/**
 * Sums the Size x Size window centred on pixel (p, q), channel k, multiplying each unsigned sample
 * by the matching row-major entry of M. Rows are Col bytes apart, the row length padded up to a
 * multiple of 4; e.g. width 5 with 3 channels gives Col 16.
 */
public static int TempltExcuteCl(byte SrcData[], int width, int height, int channels, int  M[], int Size, int p, int q, int k)

{
  int Col = (width*channels+3)/4*4;
  int Sm = 0, Sn = 0;
  int Pix = 0;
  for (Sm = 0; Sm < Size; Sm++)
  {
    for (Sn = 0; Sn < Size; Sn++)
    {
      //保证数据不越界问题在调用前的程序来保证
      Pix += (SrcData[(q-Size/2+Sm)*Col+(p-Size/2+Sn)*channels+k] & 0xFF) * M[Sm*Size+Sn];
    }
  }
  return Pix;
}

/**
 * OutData uses the same padded layout as SrcData; a frame Size/2 pixels wide is copied unchanged
 * and only the interior is sharpened.
 */
public void SharpLaplacianCl(byte SrcData[],byte OutData[],int width,int height,int channels,float Factor)
{
  // Entries sum to zero (16 at the centre, -16 around it), so a flat region gives a response of 0
  // and keeps its value.
  int M[] = {0, 0, -1, 0, 0,
             0, -1, -2, -1, 0, 
             -1, -2, 16, -2, -1,
             0, -1, -2, -1, 0,
            0, 0, -1, 0, 0
  };
  int p = 0, q = 0;
  // 空间模板的大小
  int Size = 5;
  int Col = (width*channels+3)/4*4;
  int k = 0;
  // 锐化上下两行图象不计算
  for (q = 0; q < Size/2; q++)
  {
     for (p = 0; p < width; p++)
     {
       for (k = 0; k < channels; k++)
       {
          OutData[q*Col+p*channels+k] = SrcData[q*Col+p*channels+k];
       }
     }
  }
  for (q = Size/2; q < height-Size/2; q++)
  {
    // 左右不计算  边界不像锐化的目的
    for (p = 0; p < Size/2; p++)
    {
      for (k = 0; k < channels; k++)
      {
        OutData[q*Col+p*channels+k] = SrcData[q*Col+p*channels+k];
      }
    }
    for (p = Size/2; p < width-Size/2; p++)
    {
      for (k=0; k<channels; k++)
      {
	int Temp=0;
	// 对拉普拉斯算子乘以一个阀值以控制模板的增量和减量
	if (fabs(Factor) <= 1E-7)
	{
	  Temp = SrcData[q*Col+p*channels+k];
	}
	else
	{
	  // A larger Factor gives weaker sharpening. E.g. centre 100 with all neighbours 90 gives a
	  // sum of 1600-1440 = 160; Factor 4 adds 40, giving 140. The result is clamped to 0..255
	  // before the byte store.
	  Temp = (int)(TempltExcuteCl(SrcData, width,height,channels, M, Size, p, q, k)/Factor)+(SrcData[q*Col+p*channels+k] & 0xFF);
	  if (Temp > 255)
	  {
	    Temp = 255;
	  }
	  if (Temp < 0)
	  {
	    Temp = 0;
	  }
	}
	OutData[q*Col+p*channels+k] = (byte)Temp;
      }
    }
    for (p = width-Size/2; p < width; p++)
    {
      for (k = 0; k < channels; k++)
      {
	OutData[q*Col+p*channels+k] = SrcData[q*Col+p*channels+k];
      }
    }
  }
  for (q = height-Size/2; q < height; q++)
  {
    for (p = 0; p < width; p++)
    {
      for (k = 0; k < channels; k++)
      {
	OutData[q*Col+p*channels+k] = SrcData[q*Col+p*channels+k];
      }
    }
  }
}

/**
 * Fits a natural cubic spline through n points (strictly ascending xp, values xy), writes its
 * value at each of the nx abscissas in x into y, and returns its integral from xp[0] to xp[n-1].
 * BuildTable calls it with n equal to 11.
 */
public static double spline(double[] xp, double[] xy, int n, double[] x, int nx, double[] y) {
    double i1, i2;
    double h = 0, h0;
    double a, b;
    double[] C = new double[n]; //各节点的一阶导数
    double[] D = new double[n]; //边界处的导数, 之后存放各节点的二阶导数
    double[] H = new double[n]; //先存放追赶法的中间结果, 之后存放步长

    double s1;

    int j;
    int k;

    //第一步 求h   

    h0 = xp[1] - xp[0];

    // Forward elimination for the node slopes. D is still all zero here, so the end rows impose a
    // zero second derivative at both ends. Row 0 is m0 + 0.5 m1 = 3(xy1-xy0)/(2 h0), stored as
    // C[0] = -0.5 with right-hand side H[0].
    C[0] = -0.5;

    H[0] = 3 * (xy[1] - xy[0]) / (2 * h0) - D[0] * h0 / 4;

    for (j = 1; j <= n-2; j++) {

        h = xp[j + 1] - xp[j];

        // a weights the next node's slope and 1-a the previous one, each taken from the
        // neighbouring step widths; b is three times the same blend of the two divided
        // differences.
        a = h0 / (h0 + h);

        b = ((1 - a) * (xy[j] - xy[j - 1]) / h0 + (xy[j + 1] - xy[j]) * a / h)*3;

        C[j] = -a / (2 + (1 - a) * C[j - 1]);

        H[j] = b - (1 - a) * H[j - 1];

        H[j] = H[j] / ((1 - a) * C[j - 1] + 2);

        h0 = h;

    }

    C[n - 1] = 3 * (xy[n - 1] - xy[n - 2]) / h + h * D[n-1] / 2 - H[n - 2];

    C[n - 1] = C[n - 1] / (2 + C[n - 2]);

    // Back substitution: each slope is C[j] times the next slope plus H[j].
    for (j = n-2; j >= 0 ; j--) {

        C[j] = C[j] * C[j + 1] + H[j];

    }   

    for (j = 0; j <= n-2; j++) {

        H[j] = xp[j + 1] - xp[j];

    }

    for (j = 0; j <= n-2; j++) {

        // Second derivative at the left end of interval j, from the interval's end values and end
        // slopes.
        D[j] = 6 * (xy[j + 1] - xy[j]) / (H[j] * H[j]) - 2 * (2 * C[j] + C[j + 1]) / H[j];//二阶导数

    }

    h = H[n - 2];//计算n处的二阶导数

    D[n -1] = 6 * (xy[n - 2] - xy[n -1]) / (h * h) + 2 * (2 * C[n-1] + C[n - 2]) / h;

	//求积分
    s1 = 0;

    for (j = 0; j <= n-2; j++) {

        // Exact integral of a cubic over one interval: the trapezoid area minus h cubed times the
        // summed end second derivatives over 24.
        s1 = 0.5 * H[j] * (xy[j] + xy[j + 1]) - H[j] * H[j] * H[j] * (D[j] + D[j + 1]) / 24 + s1;

    }

    for (k = 0; k <= nx-1; k++) {
        // A point at or beyond the last node uses the last interval and a point before xp[0] uses
        // the first, so both are extrapolated.
        if (x[k] >= xp[n-1] ) j = n - 2;  //三次样条插值


        else {

            j = 0;

            while (x[k] > xp[j + 1]) j = j + 1;

        }

        h = xp[j + 1] - xp[j];

        i1 = (xp[j + 1] - x[k]) / h;

        i2 = i1 * i1;

        // Hermite form: each end value and each end slope is weighted by a cubic basis function of
        // the relative position inside the interval.
        y[k] = (3 * i2 - 2 * i2 * i1) * xy[j];

        y[k] = y[k] + (i2 - i1 * i2) * h * C[j];

        i1 = (x[k] - xp[j]) / h;

        i2 = i1 * i1;

        y[k] = y[k] + (3 * i2 - 2 * i2 * i1) * xy[j + 1];

        y[k] = y[k] - (i2 - i1 * i2) * h* C[j+1];

    }
    return s1;

}


/**
 * Fills the 256-entry LutTab. With CUSTOM_CURVE, Curve gives 11 outputs at inputs 0, 0.1, ..., 1,
 * and the spline sampled at Index/255 is written into Raw, which must hold 256 values. With
 * NORMAL_GAMMA each entry is (Index/255)^Gamma scaled to 0..255.
 */
public static void BuildTable(byte[] LutTab, float Gamma, int Method, double[] Curve, double[] Raw) {
	int Index;
	double[] t = {0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1};
	double[] x = new double[256];
	
	if (CUSTOM_CURVE == Method) { // 三次样条曲线插值
		for (Index = 0; Index < 256; Index++) {
			x[Index] = (1./255)*Index;
		}
		spline(t, Curve, 11, x, 256, Raw);
	}

  for (Index = 0; Index < 256; Index++)
  {
    // Adding 0.5 before the narrowing cast rounds to the nearest level; e.g. Gamma 0.5 at Index
    // 128 gives 0.7085*255+0.5 = 181.17, stored as 181.
    LutTab[Index] = (byte)(((NORMAL_GAMMA == Method) ? (float)Math.pow((float)(Index/255.0),Gamma)
                                                 : (float)Raw[Index])
                                                 *255.0+0.5);
  }
}



/**
 * Maps every sample through one table; InData and OutData have dense rows of width*channels bytes
 * with no padding.
 */
public static void GammaCorrectiom(byte[] InData, int width, int height, byte channels, float Exposition, byte[] OutData, 
		    int Method,double[] GammaXY, double[] GammaY)
{
  byte LutTab[] = new byte[256];
  int Row;
  int Pixel;
  int Cnl;

  // 计算伽玛校正查表
  BuildTable(LutTab, (float)(1/(double)Exposition), Method, GammaXY, GammaY);
  for (Row = 0; Row < height; Row++)
  {
    for (Pixel = 0; Pixel < width; Pixel++)
    {
      for (Cnl = 0; Cnl < channels; Cnl++)
      {
        OutData[Row*width*channels+Pixel*channels+Cnl] = LutTab[InData[Row*width*channels+Pixel*channels+Cnl]&0xFF];

      }
    }
  }

}
/**
 * Turns ascending optical densities into descending gray levels scaled against the last density.
 * E.g. OdData {0, 0.5, 1, 2} with BitsPer 4 gives OdHard 2/256, so the levels are 255, 191, 127
 * and -1. The two ends are then forced to 255 and 0.
 */
public static void PrinterOdToOrder(double[] OdData, int BitsPer, int[] Orders)
{
  int Index = 0;
  double  OdHard = OdData[BitsPer-1]/256;
  for (Index = 0; Index < BitsPer; Index++)
  {
    
    Orders[Index] = 255-(int)(OdData[Index]/OdHard+0.5);
  }
  Orders[0] = 255;
  
  Orders[BitsPer-1] = 0;
}


/**
 * Quantizes a one-channel image to the PrintBits levels from PrinterOdToOrder and modifies InData
 * as error spreads. OutData rows are Col bytes (width padded to a multiple of 4) while InData rows
 * are width bytes. Needs PrintBits of at least 2; returns 0.
 */
public int PrtErrorDiffusionOrders(byte[] InData, int width, int height, byte[] OutData,
                   int PrintBits, double[] OdData, int[] Orders)
{
  int Col=(width+3)/4*4;
  int Row = 0;
  int Pixel = 0;
  //PrintBits 为压缩的位数，即2的N次位数用于二值化
  int Index = 0;
  int Diff;
  int Temp;
  // 根据OD值制作查找表
  PrinterOdToOrder(OdData, PrintBits, Orders);
  for (Row = 0; Row < height; Row++)
  {
    for (Pixel = 0; Pixel < width; Pixel++)
    {
      Index = Row*Col+Pixel;
      // 查找对应的打印灰阶
      if ((InData[width*Row+Pixel]&0xFF) <= (Orders[PrintBits-1]+Orders[PrintBits-2]+1)/2)
      {
	OutData[Index] = (byte)Orders[PrintBits-1];
      }
      else if ((InData[width*Row+Pixel]&0xFF) < (Orders[1]+Orders[0]+1)/2+1)
      {
	for (Diff = PrintBits-2; Diff>0; Diff--)
	{
	  if ((InData[width*Row+Pixel]&0xFF) >= (Orders[Diff+1]+Orders[Diff]+1)/2+1
	   && (InData[width*Row+Pixel]&0xFF) <= (Orders[Diff]+Orders[Diff-1]+1)/2)
	  {
	    OutData[Index] = (byte)Orders[Diff];
	    break;
	  }
	}
      }
      else
      {
	OutData[Index] = (byte)Orders[0];
      }
      // Error moves one unit per neighbour per round (right, below, below-right, below-left) for
      // at most |Diff| rounds. Neighbours outside the image are skipped, as are those already at
      // 255 when adding or at 0 when removing; below-left is also skipped in the last column.
      // Error that cannot be placed is dropped. Index serves as the round counter and is
      // recomputed for the next pixel.
      Diff = (InData[width*Row+Pixel]&0xFF) - (OutData[Index]&0xFF);
      Temp = _abs(Diff);
      if (Diff > 0)
      {
	for (Index = 0; Index < Temp; Index++)
	{
	  //右邻域
	  if (Pixel < width-1 && Diff != 0
	   && (InData[(Row+0)*width+(Pixel+1)]&0xFF) < 255)
	  {
	    InData[(Row+0)*width+(Pixel+1)] ++;
	    Diff--;
	  }
	  //下邻域
	  if (Row < height-1 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel+0)]&0xFF) < 255)
	  {
	    InData[(Row+1)*width+(Pixel+0)] ++;
	    Diff--;
	  }
	  //右下
	  if (Row < height-1 && Pixel < width-1 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel+1)]&0xFF) < 255)
	  {
	    InData[(Row+1)*width+(Pixel+1)]++;
	    Diff--;
	  }
	  //左下
	  if (Row < height-1 && Pixel < width-1 && Pixel > 0 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel-1)]&0xFF) < 255)
	  {
	    InData[(Row+1)*width+(Pixel-1)]++;
	    Diff--;
	  }
	}
      }
      else
      {
	for (Index = 0; Index < Temp; Index++)
	{
	  //右邻域
	  if (Pixel < width-1 && Diff != 0
	   && (InData[(Row+0)*width+(Pixel+1)]&0xFF) > 0)
	  {
	    InData[(Row+0)*width+(Pixel+1)]--;
	    Diff++;
	  }
	  //下邻域
	  if (Row < height-1 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel+0)]&0xFF) > 0)
	  {
	    InData[(Row+1)*width+(Pixel+0)]--;
	    Diff++;
	  }
	  //右下
	  if (Row < height-1 && Pixel < width-1 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel+1)]&0xFF) > 0)
	  {
	    InData[(Row+1)*width+(Pixel+1)]--;
	    Diff++;
	  }
	  //左下
	  if (Row < height-1 && Pixel < width-1 && Pixel > 0 && Diff != 0
	   && (InData[(Row+1)*width+(Pixel-1)]&0xFF) > 0)
	  {
	    InData[(Row+1)*width+(Pixel-1)]--;
	    Diff++;
	  }
	}
      }
    }
  }
	return 0;
}

}
