/*
 * Validates an account number by a weighted sum modulo 11 against its digit at position 7, after
 * checking its length and leading type digit; a remainder of 10 gives UNKNOWN.
 */
package de.garvovio.account;

public class Check_76 extends AccountCheckAlgorithm {
	
	private static int[] WEIGHT = new int[]{2,3,4,5,6,7};
	
	@Override
	protected Result check(String accountNumber) {		
		if(accountNumber == null || accountNumber.length() > 10 || accountNumber.length() < 2) {
			return Result.INVALID;
		}
		accountNumber = addLeadingZeroes(accountNumber);
		char accountType = accountNumber.charAt(0);
		if(accountType != '0' && accountType != '4' && 
		   accountType != '6' && accountType != '7' && accountType != '8' &&   
		   accountType != '9') {
			return Result.INVALID;
		}
		int res = 0;
		// For a ten-digit number, positions 6 down to 1 get weights 2 to 7. For example,
		// 0123456000 sums 12+15+16+15+12+7=77, which leaves remainder 0; that matches its digit at
		// position 7, so the number is VALID.
		for(int i=accountNumber.length()-4, y=0; i>=1; i--,y++) {
			if(!Character.isDigit(accountNumber.charAt(i))) {
				return Result.INVALID;
			}
			res = res + Integer.parseInt(String.valueOf(accountNumber.charAt(i))) * WEIGHT[y];
		}
		if(!Character.isDigit(accountNumber.charAt(7))) {
			return Result.INVALID;
		}
		int checkDigit = Integer.parseInt(String.valueOf(accountNumber.charAt(7)));
		int result = res % 11;
		if(result != 10 && checkDigit == result) {
			return Result.VALID;
		} else if(result == 10) {
			return Result.UNKNOWN;
		} else {
			return Result.INVALID;
		}
	}

}
