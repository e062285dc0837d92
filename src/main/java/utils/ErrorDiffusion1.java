/*
 * Halftones a one-channel 8-bit image to PrintBits evenly spaced gray levels, GrayStep =
 * 256/PrintBits apart. As it goes, it carries each pixel's rounding error into the right and lower
 * neighbours in InData. OutData rows are padded to a multiple of 4 bytes; InData rows are width
 * bytes.
 */
package utils;

public class ErrorDiffusion1 {
	
public ErrorDiffusion1(){
}
/**
 * Branchless absolute value: a >> 31 is 0 for non-negative a and -1 for negative a, so the XOR and
 * subtraction yield -a only when a < 0.
 */
public static int _abs(int a) {return (a ^ (a >> 31)) - (a >> 31); }

public int PrtErrorDiffusionOrders(byte[] InData, int width, int height, byte[] OutData, int PrintBits)
{
  int Col=(width+3)/4*4;
  int Row = 0;
  int Pixel = 0;
  //PrintBits 为压缩的位数，即2的N次位数用于二值化
 
  int GrayStep = 256/PrintBits;
  int Index = 0;
  int Diff;	
  byte Temp;
  
  
  for (Row = 0; Row < height; Row++)
  {
    for (Pixel = 0; Pixel < width; Pixel++)
    {
      Index = Row*Col+Pixel;
      // 查找对应的打印灰阶
	  // 二值化 
      if ((InData[width*Row+Pixel]&0xFF) <= GrayStep*1/2-1)
      {
	OutData[Index] = (byte)(0);
      }
	  else if ((InData[width*Row+Pixel]&0xFF) >= 256-GrayStep*3/2)
      {
	OutData[Index] = (byte)((PrintBits-1)*GrayStep);
      }
      else
      {
	OutData[Index] = (byte)(((InData[width*Row+Pixel]&0xFF)+GrayStep/2)/GrayStep*GrayStep);
      }
      // The error goes out one unit per neighbour per round, for up to |Diff| rounds; whatever
      // saturated or out-of-image neighbours cannot take is dropped.
      Diff = (InData[width*Row+Pixel]&0xFF) - (OutData[Index]&0xFF);
      Temp = (byte)_abs(Diff);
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
