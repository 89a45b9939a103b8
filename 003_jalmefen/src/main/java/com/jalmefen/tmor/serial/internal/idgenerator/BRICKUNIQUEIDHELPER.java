/*
 * Computes and checks the checksum of a brick unique id by scanning it one character at a time.
 * Both methods build the same sum: the digit itself at positions 0 to 10, 13 and 15, plus fixed
 * weights for the letter at 11, the M at 12 and the underscore at 14. The calculating method
 * returns the last decimal digit of that sum, while the validating method compares it with the
 * character at position 16. The methods share no state, so they can be called in any order.
 */
package com.jalmefen.tmor.serial.internal.idgenerator;

/**
 * Checksum helper for brick unique ids.
 *
 * Layout of a brick uid:
 * positions 0-10, 13 and 15 are digits, position 11 is Z (3), A (1) or B (2),
 * position 12 is M (14), position 14 is _ (5) and position 16 is the checksum.
 * The checksum is the last digit of the sum of all these values.
 */
public class BRICKUNIQUEIDHELPER {
    
    /**
     * Only the first 16 characters count, because no branch reads position 16 or later. A
     * malformed character ends the scan, and the result then comes from the sum so far. An empty
     * string gives 0, and a null argument throws NullPointerException. Example: 00000000001ZM0_2
     * sums 1+3+14+0+5+2 = 25, giving 5.
     */
    public static int calculateBrickUIDCheckSum(String brickid) {
        int checksum = 0;
        System.out.println("--> BRICKUNIQUEIDHELPER.calculateBrickUIDCheckSum("+brickid+")");
        int checknumber = 0;
        for (int i = 0 ; i < brickid.length(); i++) {
            String pos = brickid.substring(i,i+1);
            // Digit positions sit in their own if, outside the chain below. A non-digit at one of
            // them makes the Integer constructor throw NumberFormatException, which stops the
            // loop.
            if (i < 11 || i == 13 || i == 15) {
                try {
                    int val = new Integer(pos);
                    checknumber = checknumber + val;
                }
                catch (java.lang.NumberFormatException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            if (i == 11) {
                if (pos.equals("Z")) {
                    checknumber = checknumber + 3;
                }
                else if (pos.equals("A")) {
                    checknumber++;
                }
                else if (pos.equals("B")) {
                    checknumber = checknumber + 2;
                }
                else {
                    break;
                }
            }
            else if (i == 12) {
                if (pos.equals("M")) {
                    checknumber = checknumber + 14;
                }
                else {
                    break;
                }
            }
            else if (i == 14) {
                if (pos.equals("_")) {
                    checknumber = checknumber + 5;
                }
                else {
                    break;
                }
            }
        }
        // The sum is never negative, so the last character of its decimal text is always a digit;
        // 25 gives 5, and 7 gives 7.
        String calcres = new Integer(checknumber)+"";
        int le = calcres.length();
        String lastDigit = calcres.substring(le-1);
        checksum = new Integer(lastDigit);
        System.out.println("<-- BRICKUNIQUEIDHELPER.calculateBrickUIDCheckSum("+brickid+")");
        return checksum;
    }

 
    /**
     * Returns false as soon as a position holds an unexpected character, or when position 16
     * differs from the last digit of the sum of positions 0 to 15. Characters after position 16
     * are not checked. An empty string, or one ending before position 16, returns true because no
     * check fails. Example: 00000000001ZM0_25 is valid and 00000000001ZM0_24 is not.
     */
    public static boolean isBrickUIDParameterValid(String para) {
        System.out.println("--> BRICKUNIQUEIDHELPER.isBrickUIDParameterValid("+para+")");
        boolean retval = true;
        int checknumber = 0;
        for (int i = 0 ; i < para.length(); i++) {
            String pos = para.substring(i,i+1);
            if (i < 11 || i == 13 || i == 15) {
                try {
                    int val = new Integer(pos);
                    checknumber = checknumber + val;
                }
                catch (java.lang.NumberFormatException ex) {
                    ex.printStackTrace();
                    retval = false;
                    break;
                }
            }
            if (i == 11) {
                if (pos.equals("Z")) {
                    checknumber = checknumber + 3;
                }
                else if (pos.equals("A")) {
                    checknumber++;
                }
                else if (pos.equals("B")) {
                    checknumber = checknumber + 2;
                }
                else {
                    retval = false;
                    break;
                }
            }
            else if (i == 12) {
                if (pos.equals("M")) {
                    checknumber = checknumber + 14;
                }
                else {
                    retval = false;
                    break;
                }
            }
            else if (i == 14) {
                if (pos.equals("_")) {
                    checknumber = checknumber + 5;
                }
                else {
                    retval = false;
                    break;
                }
            }
            else if (i == 16) {
                // position 16 holds the checksum: last digit of the sum
                String calcres = new Integer(checknumber)+"";
                int le = calcres.length();
                String lastDigit = calcres.substring(le-1);
                System.out.println("Expected: " +lastDigit);
                System.out.println("Obtained: " +pos);
                // One-character strings are compared, so any non-digit at position 16 also fails.
                if (!lastDigit.equals(pos)) {
                    retval = false;
                    break;
                }
            }
        }
        System.out.println("<-- BRICKUNIQUEIDHELPER.isBrickUIDParameterValid("+para+")");
        return retval;
    }    
}
