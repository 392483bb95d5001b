package com.zalsaren.spirobanksmart.mirPredictedValues;

import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.SpiroParameter;

/**
 * Scales zalsaren predicted values by an ethnic-group factor. It also scales ELA values by the
 * inverse of that factor.
 */
public class ATSEthnicCorrection {
	

	
	/**
	 * Multiplies the parameter's predicted value by the factor for the patient's group and
	 * parameter code. Example: group 4, code 1 with a predicted 4.00 gives 4.00 × 0.89 = 3.56.
	 * Groups and codes that are not listed return the value unchanged.
	 */
	public double ethniGroupCorrection(SpiroParameter prtype, Patient comPatient) throws Exception{
		
		double val = prtype.getPredictedValue();
		int prmlabel = prtype.getCODE();
		
		// The group comes from ethnicCorrectionWithPredictedCode, not from the raw code. Codes 16
		// and 17 act as groups 12 and 15, codes 18, 20, 21 and 22 as group 1, and 19 as group 9.
		switch(ethnicCorrectionWithPredictedCode(comPatient)){
		case 1:
			return val*1.0; //'Caucasian
		case 2:
			return val*1.0; //MENAS
		case 3:
			return val*1.0; //Oriental
		// Every scaled group applies its factor to the same parameter codes: 1, 2, 11, 12, 17, 18,
		// 23 to 28, and 33. The other listed codes keep 1.0, which gives the same result as the
		// default. Adding a parameter means editing each group's switch.
		case 4:
			//Chinies
			switch(prmlabel){
				case 1:
					return val*.89; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.89; //PEF
				case 2:
					return val*.89; //FEV1
				case 12:
					return val*.89; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.89; //PEF80
				case 18:
					return val*.89; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.89; //FEV1 Best
				case 24:
					return val*.89; //FEV6 Best
				case 25:
					return val*.89; //FVC BEST
				case 26:
					return val*.89; //Bronch1
				case 27:
					return val*.89; //Bronch2
				case 28:
					return val*.89; //Bronch3
				case 33:
					return val*.89;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 5:
			//Indonesian
			switch(prmlabel){
				case 1:
					return val*.9; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.9; //PEF
				case 2:
					return val*.9; //FEV1
				case 12:
					return val*.9; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.9; //PEF80
				case 18:
					return val*.9; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.9; //FEV1 Best
				case 24:
					return val*.9; //FEV6 Best
				case 25:
					return val*.9; //FVC BEST
				case 26:
					return val*.9; //Bronch1
				case 27:
					return val*.9; //Bronch2
				case 28:
					return val*.9; //Bronch3
				case 33:
					return val*.9;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 6:
			//Japanese
			switch(prmlabel){
				case 1:
					return val*.9; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.9; //PEF
				case 2:
					return val*.9; //FEV1
				case 12:
					return val*.9; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.9; //PEF80
				case 18:
					return val*.9; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.9; //FEV1 Best
				case 24:
					return val*.9; //FEV6 Best
				case 25:
					return val*.9; //FVC BEST
				case 26:
					return val*.9; //Bronch1
				case 27:
					return val*.9; //Bronch2
				case 28:
					return val*.9; //Bronch3
				case 33:
					return val*.9;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 7:
			//Korean
			switch(prmlabel){
				case 1:
					return val*.87; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.87; //PEF
				case 2:
					return val*.87; //FEV1
				case 12:
					return val*.87; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.87; //PEF80
				case 18:
					return val*.87; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.87; //FEV1 Best
				case 24:
					return val*.87; //FEV6 Best
				case 25:
					return val*.87; //FVC BEST
				case 26:
					return val*.87; //Bronch1
				case 27:
					return val*.87; //Bronch2
				case 28:
					return val*.87; //Bronch3
				case 33:
					return val*.87;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 8:
			//Papua
			switch(prmlabel){
				case 1:
					return val*.9; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.9; //PEF
				case 2:
					return val*.9; //FEV1
				case 12:
					return val*.9; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.9; //PEF80
				case 18:
					return val*.9; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.9; //FEV1 Best
				case 24:
					return val*.9; //FEV6 Best
				case 25:
					return val*.9; //FVC BEST
				case 26:
					return val*.9; //Bronch1
				case 27:
					return val*.9; //Bronch2
				case 28:
					return val*.9; //Bronch3
				case 33:
					return val*.9;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 9:
			//Subcontinent
			switch(prmlabel){
				case 1:
					return val*.9; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.9; //PEF
				case 2:
					return val*.9; //FEV1
				case 12:
					return val*.9; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.9; //PEF80
				case 18:
					return val*.9; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.9; //FEV1 Best
				case 24:
					return val*.9; //FEV6 Best
				case 25:
					return val*.9; //FVC BEST
				case 26:
					return val*.9; //Bronch1
				case 27:
					return val*.9; //Bronch2
				case 28:
					return val*.9; //Bronch3
				case 33:
					return val*.9;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		// Groups 10, 11, 13 and 14 skip the parameter switch and are never scaled.
		case 10:
			//Undefined
			return val;
		case 11:
			//Other 
			return val;
		// Group 12 uses 0.85, the largest reduction in this table. A predicted FVC of 4.00 becomes
		// 3.40.
		case 12:
			//Filipino
			switch(prmlabel){
				case 1:
					return val*.85; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.85; //PEF
				case 2:
					return val*.85; //FEV1
				case 12:
					return val*.85; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.85; //PEF80
				case 18:
					return val*.85; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.85; //FEV1 Best
				case 24:
					return val*.85; //FEV6 Best
				case 25:
					return val*.85; //FVC BEST
				case 26:
					return val*.85; //Bronch1
				case 27:
					return val*.85; //Bronch2
				case 28:
					return val*.85; //Bronch3
				case 33:
					return val*.85;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		case 13:
			//Iranian
			return val;
		case 14:
			//Greece
			return val;
		// Group 15 scales by 0.88 here. The ELA method leaves 15 unscaled and divides by 0.88 only
		// for 17.
		case 15:
			//Malays Covered by Southeast Asia
			switch(prmlabel){
				case 1:
					return val*.88; //FVC
				case 10:
					return val*1.0; //FEV6
				case 11:
					return val*.88; //PEF
				case 2:
					return val*.88; //FEV1
				case 12:
					return val*.88; //FEV1%
				case 13:
					return val*1.0; //FEV6%
				case 3:
					return val*1.0; //FEV0.5
				case 14:
					return val*1.0; //FEV0.5%
				case 4:
					return val*1.0; //FET
				case 15:
					return val*1.0; //FEF25-75%
				case 5:
					return val*1.0; //FEF25-75%
				case 17:
					return val*.88; //PEF80
				case 18:
					return val*.88; //PEF85
				case 19:
					return val*1.0; //PEF90
				case 20:
					return val*1.0; //PEF95
				case 21:
					return val*1.0; //PEF97
				case 22:
					return val*1.0; //PEF98
				case 23:
					return val*.88; //FEV1 Best
				case 24:
					return val*.88; //FEV6 Best
				case 25:
					return val*.88; //FVC BEST
				case 26:
					return val*.88; //Bronch1
				case 27:
					return val*.88; //Bronch2
				case 28:
					return val*.88; //Bronch3
				case 33:
					return val*.88;//ATS totallung capacity
				case 36:
					return val*1.0; //ATS Vpeak at 75
				case 37:
					return val*1.0; //ATS Vpeak at 50
				case 35:
					return val*1.0; //ATS Vpeak at 20
				default:
					return val;
			}
		default:
			return val;
		}
	}
	
	/**
	 * Divides by the group factor, the inverse of the multiplication applied to predicted values.
	 * Example: group 4 gives 3.56 / 0.89 = 4.00. The raw ethnic code is used without remapping, so
	 * codes 18 to 22 reach the default and stay unchanged.
	 */
	public double ethniGroupCorrectionELA(double val, Patient comPatient) throws Exception{	
		switch(comPatient.getEthnicCode()){
		case 1:
			return val; //'Caucasian
		case 2:
			return val; //MENAS
		case 3:
			return val; //Oriental
		case 4:
			//Chinies
			return val/.89;
		case 5:
			//Indonesian
			return val/.9;
		case 6:
			//Japanese
			return val/.9;
		case 7:
			//Korean
			return val/.87;
		case 8:
			//Papua
			return val/.9;
		case 9:
			//Subcontinent
			return val/.9;
		case 10:
			//Undefined
			return val;
		case 11:
			//Other 
			return val;
		// Code 12 returns val unchanged here, even though ethniGroupCorrection scales group 12.
		// The 0.85 divisor applies only under code 16.
		case 12:
			//Filipino
			return val;
		case 16:
			//Filipino
			return val/.85;
		case 13:
			//Iranian
			return val;
		case 14:
			//Greece
			return val;
		case 15:
			//Malays southeast asia
			return val;
		case 17:
			//Malays Labuan
			return val/.88;
		default:
			return val;
		}
	}
	
	/**
	 * Maps codes 16 to 22 onto existing groups for the predicted-value switch. Any other code
	 * passes through as is.
	 */
	int ethnicCorrectionWithPredictedCode(Patient comPatient){
		switch(comPatient.getEthnicCode()){
			case 16:
				return 12;
			case 17:
				return 15;
			case 18:
				return 1;
			case 19:
				return 9;
			case 20:
				return 1;
			case 21:
				return 1;
			case 22:
				return 1;
			default:
				return comPatient.getEthnicCode();
		}	
	}
	
}
