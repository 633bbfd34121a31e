package com.renbevo.videodownloader.utils;

public class ColumnInfo {
		
		public int width=0;
		public int countInRow=0;

		/**
		 * Fits columns to the width, widening or narrowing each one to absorb the remainder.
		 */
		public ColumnInfo calculateColumnWidthAndCountInRow(int totalWidth, int columWidth, int columnSpace){  
			
			ColumnInfo result= new ColumnInfo();
			int b = totalWidth % columWidth;  
			if (b == 0)  
			{   
				b = totalWidth / columWidth;  
				// A width of 0 still gets one column
				result.countInRow=Math.max(b, 1);
			}
			else  
			{  
				// Spread the remainder over the columns
				if (b >= columWidth / 2 || totalWidth < columWidth)   
				{   
					// Example: totalWidth 1000, columWidth 400 leaves 200, so 3 cells of
					// 400-200/3=334. A width under one column gives one cell that wide.
					int cellsinwidth = (totalWidth / columWidth) + 1;  
					columWidth = columWidth - (columWidth - b) / cellsinwidth;  
					result.countInRow=cellsinwidth;
				}  
				else  
				{   
					// Example: totalWidth 1000, columWidth 300 leaves 100, so 3 cells of
					// 300+100/3=333.
					int cellsinwidth = (totalWidth / columWidth);  
					columWidth = columWidth + b / cellsinwidth;  					
					result.countInRow=cellsinwidth;
				}  
			}
			
			// Subtract the spacing between columns
			result.width= columWidth-(result.countInRow+1)*columnSpace/result.countInRow; 
			return result;
		}
		
}
