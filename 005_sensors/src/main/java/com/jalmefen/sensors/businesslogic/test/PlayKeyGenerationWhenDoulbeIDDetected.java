package com.jalmefen.sensors.businesslogic.test;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;

public class PlayKeyGenerationWhenDoulbeIDDetected {
	public static void main(String[] args) {
		String uniqueId = new IDGenerator().getNewID();
		String uniqueIdModif = "";
		
		uniqueId = "UQDV7ccCx7euEGxXCXYlo9"; //TEST PURPOSE

		//LET MODIFY THE KEY: increment the last digit, or append "0" if the last char is not a digit
		String lastPos = uniqueId.substring(uniqueId.length()-1,uniqueId.length());
		try {
			
			int number = new Integer(lastPos);
			// A last digit of 9 cannot grow within one character, so a fresh ID replaces the whole
			// key.
			if(number>8){
				//LAST DIGIT CAN NOT BE INCREMENTED - GENERATE A NEW ID
				uniqueIdModif = new IDGenerator().getNewID();
			}else{
				number++;
				uniqueIdModif = uniqueId.substring(0,uniqueId.length()-1);
				uniqueIdModif+= number;
			}
		} catch (NumberFormatException nfe) {
			// The last character is replaced, not kept: "abX" becomes "ab0", so the key length
			// stays the same.
			uniqueIdModif = uniqueId.substring(0,uniqueId.length()-1);
			uniqueIdModif+= "0";
		}
		
		System.out.println("["+uniqueId+"]"+"\t"+"["+uniqueIdModif+"]");
		
		System.out.println("["+uniqueIdModif+"]"+"\t"+"["+uniqueIdModif+"]");
	}
}
