/*
 * Holds the layout of one dynamic row: the index, key and row size are fixed by the constructor,
 * while the row number and offset start at 0 and stay 0 until their setters are called.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo;

public class DynRowVo {
	
	private int index;
	
	private String dynRowKey;
	
	private int rowSize;
	
	private int dynRowNo;
	
	private int offset;
	
	public DynRowVo(int index,String dynRowKey,int rowSize){
		this.index = index;
		this.dynRowKey = dynRowKey;
		this.rowSize = rowSize;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getDynRowKey() {
		return dynRowKey;
	}

	public void setDynRowKey(String dynRowKey) {
		this.dynRowKey = dynRowKey;
	}

	public int getRowSize() {
		return rowSize;
	}

	public void setRowSize(int rowSize) {
		this.rowSize = rowSize;
	}

	public int getDynRowNo() {
		return dynRowNo;
	}

	public void setDynRowNo(int dynRowNo) {
		this.dynRowNo = dynRowNo;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

}
