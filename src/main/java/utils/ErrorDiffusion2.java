/*
 * Pixel routines on raw 8-bit buffers: a 5x5 Laplacian sharpen on padded rows, a pure power-law
 * gamma table applied per channel, and OD-driven halftoning that pushes error into neighbouring
 * input pixels. PrtErrorDiffusionOrders first builds its levels with PrinterOdToOrder, then
 * quantizes and diffuses row by row from left to right. Each pixel is therefore read after earlier
 * pixels have adjusted it.
 */
package utils;

public class ErrorDiffusion2 {
	
public static int _abs(int n) { return (n < 0) ? -n : n; }
public static float fabs(float n) { return (n < 0) ? -n : n; }

/**
 * Weighted sum of the Size x Size neighbourhood of (p, q) in channel k, with rows Col bytes apart
 * (row bytes rounded up to a multiple of 4).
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
 * A border Size/2 pixels wide is copied on every side. Each interior pixel gets the kernel
 * response divided by Factor added to its original value, clamped to 0..255.
 */
public void SharpLaplacianCl(byte SrcData[],byte OutData[],int width,int height,int channels,float Factor)
{
  // Zero-sum kernel: uniform areas give a response of 0 and pass through unchanged.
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
 * There is no +0.5 here, so the scaled value is truncated; e.g. Gamma 0.5 at Index 128 gives
 * 180.67, stored as 180.
 */
static public void BuildTable(byte[] LutTab, float Gamma)
{
  for (int Index = 0; Index < 256; Index++)
  {
    LutTab[Index] = (byte)((float)Math.pow((float)(Index/255.0),Gamma)*255.0F);
  }
}
static public void GammaCorrectiom(byte[] InData, int width, int height, byte channels, float Exposition, byte[] OutData)
{
  byte LutTab[] = new byte[256];
  int Row;
  int Pixel;
  int Cnl;

  // 计算伽玛校正查表
  BuildTable(LutTab,(float)(1/(double)Exposition));
  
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
 * Each level is 255 minus its density, scaled so that the last density maps to 256; the first and
 * last levels are then pinned to 255 and 0. Densities must ascend for the levels to descend.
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
 * PrintBits must be at least 2 and Orders must hold PrintBits entries; InData is changed in place.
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
      // Positive error raises, and negative error lowers, the right, lower, lower-right and
      // lower-left pixels by one per round. This stops when the error is used up, the rounds run
      // out, or the neighbours reach 255 or 0.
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
