package de.garvovio.account;

public class Check_76 extends AccountCheckAlgorithm {
	
	private static int[] WEIGHT = new int[]{2,3,4,5,6,7};
	
	@Override
	protected Result check(String kid) {		
		if(kid == null || kid.length() > 10 || kid.length() < 2) {
			return Result.INVALID;
		}
		kid = addLeadingZeroes(kid);
		char kArt = kid.charAt(0);
		if(kArt != '0' && kArt != '4' && 
		   kArt != '6' && kArt != '7' && kArt != '8' &&   
		   kArt != '9') {
			return Result.INVALID;
		}
		int res = 0;
		// The six weights 2 to 7 fit exactly the digits at positions 6 down to 1 of a
		// ten-character number. The rightmost digit gets weight 2.
		for(int i=kid.length()-4, y=0; i>=1; i--,y++) {
			if(!Character.isDigit(kid.charAt(i))) {
				return Result.INVALID;
			}
			int v1 = Integer.parseInt(String.valueOf(kid.charAt(i)));
			int v2 = WEIGHT[y];
			int v3 = v1 * v2;
			res = res + v3;
		}
		if(!Character.isDigit(kid.charAt(7))) {
			return Result.INVALID;
		}
		int checkDigit = Integer.parseInt(String.valueOf(kid.charAt(7)));
		// A remainder of 10 has no single check digit, so it yields UNKNOWN, not INVALID.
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
