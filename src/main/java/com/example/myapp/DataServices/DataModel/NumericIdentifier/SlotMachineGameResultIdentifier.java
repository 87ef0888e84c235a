package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum SlotMachineGameResultIdentifier
{

	/* number of credits won */
	NO_CREDITS_WON, // 0 credits won
	CREDITS_WON_3, // 3 credits won
	CREDITS_WON_6, // 6 credits won
	CREDITS_WON_10, // 10 credits won
	CREDITS_WON_60, // 60 credits won
	CREDITS_WON_120, // 120 credits won
	CREDITS_WON_300, // 300 credits won
	CREDITS_WON_999; // 999 credits won

	/**
	 * Determines the reward based on the three coils
	 * 	 game logic:
	 * 	 The positions of the symbols are given as integers 0-4:
	 * 	 - 10 coins = three 0
	 * 	 - 6 coins = exactly two 0
	 * 	 - 3 coins = exactly one 0
	 * 	 - 60 coins = three 1
	 * 	 - 120 coins = three 2
	 * 	 - 300 coins = three 3
	 * 	 - 999 coins = three 4
	 * 	 - nothing otherwise
	 * @param coil1 - position of the coil 1 symbol (0-4)
	 * @param coil2 - position of the coil 2 symbol (0-4)
	 * @param coil3 - position of the coil 3 symbol (0-4)
	 * @return example: (0,0,3) -> CREDITS_WON_6; (0,1,2) -> CREDITS_WON_3; ...
	 */
	public static SlotMachineGameResultIdentifier fromCoilPositions(int coil1, int coil2, int coil3)
	{
		// The zero checks run before the triples, so any roll containing a 0 pays 3, 6 or 10. For
		// example, (0,4,4) gives CREDITS_WON_3, not CREDITS_WON_999.
		if(coil1 == 0 && coil2 == 0 && coil3 == 0)
			return CREDITS_WON_10;
		// Three zeros were handled above, so any pair of zeros here means exactly two.
		if((coil1 == 0 && coil2 == 0) || (coil1 == 0 && coil3 == 0) || (coil2 == 0 && coil3 == 0))
			return CREDITS_WON_6;
		if(coil1 == 0 || coil2 == 0 || coil3 == 0)
			return CREDITS_WON_3;

		if(coil1 == 4 && coil2 == 4 && coil3 == 4)
			return CREDITS_WON_999;

		if(coil1 == 3 && coil2 == 3 && coil3 == 3)
			return CREDITS_WON_300;

		if(coil1 == 2 && coil2 == 2 && coil3 == 2)
			return CREDITS_WON_120;

		if(coil1 == 1 && coil2 == 1 && coil3 == 1)
			return CREDITS_WON_60;

		// Positions outside 0-4 are not rejected. For example, (5,5,5) or (1,2,3) both give
		// NO_CREDITS_WON.
		return NO_CREDITS_WON;
	}
}
