package com.renbevo.videodownloader.utils;

public class ColumnInfo {
		
		public int width=0;
		public int countInRow=0;

		/**
		 * Fits columns to the width, widening or narrowing each one to absorb the remainder.
		 */
		public ColumnInfo calculateColumnWidthAndCountInRow(int weight, int columWidth, int columnSpace){  
			
			ColumnInfo tmp= new ColumnInfo();
			int b = weight % columWidth;  
			if (b == 0)  
			{   
				b = weight / columWidth;  
				// A width of 0 still gets one column
				tmp.countInRow=Math.max(b, 1);
			}
			else  
			{  
				// Spread the remainder over the columns
				if (b >= columWidth / 2 || weight < columWidth)   
				{   
					// Example: weight 1000, columWidth 400 leaves 200, so 3 cells of
					// 400-200/3=334. A width under one column gives one cell that wide.
					int cellsinwidth = (weight / columWidth) + 1;  
					columWidth = columWidth - (columWidth - b) / cellsinwidth;  
					tmp.countInRow=cellsinwidth;
				}  
				else  
				{   
					// Example: weight 1000, columWidth 300 leaves 100, so 3 cells of
					// 300+100/3=333.
					int cellsinwidth = (weight / columWidth);  
					columWidth = columWidth + b / cellsinwidth;  					
					tmp.countInRow=cellsinwidth;
				}  
			}
			
			// Subtract the spacing between columns
			tmp.width= columWidth-(tmp.countInRow+1)*columnSpace/tmp.countInRow; 
			return tmp;
		}
		
}
