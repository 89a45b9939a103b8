/*
 * Holds one chart series as a table of string rows with two columns, plus a label and a color
 * chosen from the reading type. The constructor points the table at one of several fixed-size
 * arrays according to the expected size. Callers then fill cells either by row and column or by
 * writing to the first empty cell of a column.
 */
package com.jalmefen.util.global.dto;

public class JSONBrickValueDataTimeSeries {

	private String[][] data = null;
	private String label = "MY Label";
	private String color = "#FF0F2F";
	
	private String[][] data25 = new String[25][2];
	
	private String[][] data50 = new String[50][2];
	
	private String[][] data100 = new String[100][2];;
	
	private String[][] data200 = new String[200][2];;
	
	private String[][] data400 = new String[400][2];
	
	private String[][] data600 = new String[600][2];
	
	private String[][] data1000 = new String[1000][2];
	
	private String[][] data1500 = new String[1500][2];
	
	private String[][] data2000 = new String[2000][2];
	
	private String[][] data2500 = new String[2500][2];
	
	private String[][] data3000 = new String[3000][2];
	
	private String[][] data4000 = new String[4000][2];
	
	private String[][] data10000 = new String[10000][2];
	
	private String[][] data30000 = new String[30000][2];
	
	private int datasetsize = 0;
	
	/**
	 * The size is stored and the table is chosen before colorChart runs. colorChart throws a
	 * RuntimeException for a null or empty reading type, so no instance is returned in that case.
	 */
	public JSONBrickValueDataTimeSeries(int size, String readingType, String datalabel){
		resizeDataArray(size);
		
		colorChart(readingType);
		
		label = datalabel;
	}
	
	private void colorChart(String readingType){
		if(readingType !=null && ( !readingType.isEmpty() )){
			
			if( readingType.equalsIgnoreCase("temperature") ){
				color = "#335CFF";
			}else if( readingType.equalsIgnoreCase("humidity") ){
				color = "#61DFFF";			
			}else if( readingType.equalsIgnoreCase("hall") ){
				color = "#FCA8FF";			
			}else if( readingType.equalsIgnoreCase("acceleration") ){
				color = "#FF0F0F";			
			}else if( readingType.equalsIgnoreCase("pressure") ){
				color = "#6B2C14";			
			}else if( readingType.equalsIgnoreCase("light") ){
				color = "#E5F233";			
			}else{	
				color = "#49374A";			
			} // end if the stuff above is not in play				
			
		}else{
			throw new RuntimeException("ERROR: DATACONSISTENCY - TYPE OF CAN NOT BE NULL OR EMPTY!! CHECK TABLE bricksdatavaluet or bricksvaluet FOR EMPTY READINGTYPE COLUMN");
		}
		
	}
	
	// picks the smallest preallocated array with more rows than size
	private void resizeDataArray(int size){
		// datasetsize keeps the requested size, not the table length. Size 30 fails the first test
		// and gets data50, and size 25 also gets data50. A size of 30000 or more still gets
		// data30000, so the table can have fewer rows than size.
		datasetsize = size;
		
		if(size<25){
			data = data25;
		}else if(size<50){
			data = data50;
		}else if(size<100){
			data = data100;
		}else if(size<200){
			data = data200;
		}else if(size<400){
			data = data400;
		}else if(size<600){
			data = data600;
		}else if(size<1000){
			data = data1000;
		}else if(size<1500){
			data = data1500;
		}else if(size<2000){
			data = data2000;
		}else if(size<2500){
			data = data2500;
		}else if(size<3000){
			data = data3000;
		}else if(size<4000){
			data = data4000;
		}else if(size<10000){
			data = data10000;
		}else{
			data = data30000;
		}				
		
	}
	
	private JSONBrickValueDataTimeSeries(){
		
	}
	
	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
	}
	
	public void setDataInArray(int row, int column, String datain) {
		// No bounds handling here: row must be below data.length and column must be 0 or 1,
		// otherwise Java throws ArrayIndexOutOfBoundsException.
		data[row][column] = datain;
	}
	
	/**
	 * Writes the value into the first empty row of the given column.
	 * @param column
	 * @param datain
	 */
	public void setDataInArray(int column, String datain) {
		// Scans up to the smaller of datasetsize and data.length, and each column fills on its
		// own. With size 3, three calls for column 0 fill rows 0 to 2, and a fourth call writes
		// nothing.
		for (int i=0; i<datasetsize && i<data.length; i++ ){
			String existingdata = data[i][column];
			
			if( existingdata == null ){
				data[i][column] = datain;
				break;
			}
		}
	}	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
