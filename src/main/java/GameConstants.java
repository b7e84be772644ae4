interface GameConstants
{
	/**
	 * Each value is a whole number shifted left 8 bits, that is multiplied by 256: 250 << 8 =
	 * 64000.
	 */
	int valueAlpha = 250 << 8; 	
	int valueBeta = 480 << 8;
	int valueGamma = 60 << 8;
	int valueDelta = 80 << 8;
	int valueEpsilon = 120 << 8;
	int valueZeta = 24 << 8;
	int valueEta = 30 << 8;
	int valueTheta = 13 << 8;
	int valueIota = 10 << 8;
	int valueKappa = 17 << 8;
	int valueLambda = 6 << 8;
	int valueMu = 0 << 8;
	int valueNu = 4 << 8;
	int valueXi = 1 << 8;
	int valueOmicron = 1 << 8;
	/**
	 * Negative values keep their sign when shifted: -1 << 8 = -256.
	 */
	int valuePi = -1 << 8;
	int valueRho = -1 << 8;
	int valueSigma = 3 << 8;
	int valueTau = 1 << 8;
	int valueUpsilon = 1 << 8;
	int valuePhi = 96 << 8;
	int valueChi = 58 << 8;
	int valuePsi = 20 << 8;
	int valueOmega = 146 << 8;
	int valueSecondAlpha = 9 << 8;
	int valueSecondBeta = 10 << 8;
	int valueSecondGamma = 17 << 8;
	int valueSecondDelta = 11 << 8;
	int valueSecondEpsilon = 13 << 8;
	int valueSecondZeta = 65 << 8;
	int valueSecondEta = 23 << 8;
	int valueSecondTheta = 100 << 8;
	int valueSecondIota = 36 << 8;
	int valueSecondKappa = 183 << 8;
	int valueSecondLambda = -8 << 8;
	int valueSecondMu = 10 << 8;
	int valueSecondNu = 40 << 8;
	int valueSecondXi = 13 << 8;
	int valueSecondOmicron = 103 << 8;
	int valueSecondPi = 58 << 8;
	int valueSecondRho = 73 << 8;
	int valueSecondSigma = 103 << 8;
	int valueSecondTau = 20 << 8;
	int valueSecondUpsilon = 34 << 8;
	int valueSecondPhi = 6 << 8;
	int valueSecondChi = 6 << 8;
	int valueSecondPsi = 41 << 8;
	int valueSecondOmega = 30 << 8;
	int valueThirdAlpha = 40 << 8;
	int valueThirdBeta = 200 << 8;
	int valueThirdGamma = 150 << 8;
	int valueThirdDelta = 100 << 8;
	int valueThirdEpsilon = 75 << 8;
	int valueThirdZeta = 10 << 8;
	int valueThirdEta = 250 << 8;
	int valueThirdTheta = 25 << 8;
	int valueThirdIota = 5 << 8;
	int valueThirdKappa = 200 << 8;
	int valueThirdLambda = 20 << 8;
	int valueThirdMu = 60 << 8;
	int valueThirdNu = 30 << 8;
	int valueThirdXi = 700 << 8;
	int valueThirdOmicron = 450 << 8;
	
	// Sounds kept cached in memory, with their MIME types
	int soundIds[] = {11, 12, 14, 15};
    /**
     * Parallel to soundIds: entry i is the MIME type for soundIds[i], so both arrays must keep the
     * same length and order.
     */
    String soundMimeTypes[] = {"audio/wav", "audio/wav", "audio/wav", "audio/midi"};
	
}
