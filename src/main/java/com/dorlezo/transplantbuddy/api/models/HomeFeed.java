/*
 * Gathers what the home screen needs from one response: per-metric arrays of patient measurements,
 * appointments, drug schedules, article links, a fitness summary, compliance and haemodialysis.
 * Gson fills the fields from their JSON keys. Single getters hand back the first entry of an
 * array, and plural getters hand back the whole array. The Parcelable methods let the feed pass
 * between Android components, and writeToParcel and the Parcel constructor share one fixed field
 * order that follows neither the declaration order nor the getter order.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;

/**
 * Container for {@link HomeCardItem}s.
 */
public class HomeFeed implements Parcelable {
	public static final Creator<HomeFeed> CREATOR = new Creator<HomeFeed>(){
		@Override
		public HomeFeed createFromParcel(Parcel in){
			return new HomeFeed(in);
		}

		@Override
		public HomeFeed[] newArray(int size){
			return new HomeFeed[size];
		}
	};
	/**
	 * These start as empty arrays so that, when the key is missing from the JSON, getTemperature
	 * and getSputumVolume can read length without a null check.
	 */
	@SerializedName("temperature")
	PatientMeasurement[] temperature = new PatientMeasurement[0];
	@SerializedName("sputum_volume")
	PatientMeasurement[] sputumVolume = new PatientMeasurement[0];
	/**
	 * Fields without SerializedName bind to JSON keys equal to their field names, such as
	 * "appointments", "phosphates" and "psa".
	 */
	Appointment[] appointments;
	@SerializedName("blood_pressures")
	PatientMeasurement[] bloodPressures;
	@SerializedName("kidney_functions")
	PatientMeasurement[] kidneyFunctions;
	@SerializedName("cni_troughs")
	PatientMeasurement[] cniTroughs;
	@SerializedName("fitness_summary")
	FitnessSummary fitnessSummary;
	@SerializedName("fvc")
	PatientMeasurement[] fvc;
	@SerializedName("fev1")
	PatientMeasurement[] fev1;
	@SerializedName("breathlessness")
	PatientMeasurement[] breathlessness;
	/**
	 * The JSON key "fev25_75" differs from the field name; this annotation is what binds them.
	 */
	@SerializedName("fev25_75")
	PatientMeasurement[] fef2575;
	@SerializedName("fev1_fvc")
	PatientMeasurement[] fev1Fvc;
	@SerializedName("pef")
	PatientMeasurement[] pef;
	@SerializedName("dyspnea")
	PatientMeasurement[] dyspnea;
	@SerializedName("pulse_ox")
	PatientMeasurement[] pulseOx;
	@SerializedName("weights")
	PatientMeasurement[] weights;
	@SerializedName("creatinines")
	PatientMeasurement[] creatinines;
	@SerializedName("heart_rates")
	PatientMeasurement[] heartRates;
	PatientMeasurement[] phosphates;
	PatientMeasurement[] psa;
	DrugSchedule[] schedules;
	ArticleLink[] links;
	Haemodialysis haemodialysis;
	Compliance compliance;

	/**
	 * Gson builds the feed through this no-arg constructor, so the field initialisers above run
	 * before JSON values are applied.
	 */
	public HomeFeed(){
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A field added to one must be added at the
	 * same position in the other, or every later read picks up the wrong data. Arrays that were
	 * null when written come back as null, not as empty arrays.
	 */
	protected HomeFeed(Parcel in){
		appointments = in.createTypedArray(Appointment.CREATOR);
		bloodPressures = in.createTypedArray(PatientMeasurement.CREATOR);
		kidneyFunctions = in.createTypedArray(PatientMeasurement.CREATOR);
		cniTroughs = in.createTypedArray(PatientMeasurement.CREATOR);
		// Single objects go through readParcelable with their own class loader, matching
		// writeParcelable in writeToParcel.
		fitnessSummary = in.readParcelable(FitnessSummary.class.getClassLoader());
		fvc = in.createTypedArray(PatientMeasurement.CREATOR);
		fev1 = in.createTypedArray(PatientMeasurement.CREATOR);
		temperature = in.createTypedArray(PatientMeasurement.CREATOR);
		breathlessness = in.createTypedArray(PatientMeasurement.CREATOR);
		fef2575 = in.createTypedArray(PatientMeasurement.CREATOR);
		dyspnea = in.createTypedArray(PatientMeasurement.CREATOR);
		pulseOx = in.createTypedArray(PatientMeasurement.CREATOR);
		weights = in.createTypedArray(PatientMeasurement.CREATOR);
		creatinines = in.createTypedArray(PatientMeasurement.CREATOR);
		psa = in.createTypedArray(PatientMeasurement.CREATOR);
		sputumVolume = in.createTypedArray(PatientMeasurement.CREATOR);
		compliance = in.readParcelable(Compliance.class.getClassLoader());
		schedules = in.createTypedArray(DrugSchedule.CREATOR);
		links = in.createTypedArray(ArticleLink.CREATOR);
		heartRates = in.createTypedArray(PatientMeasurement.CREATOR);
		fev1Fvc = in.createTypedArray(PatientMeasurement.CREATOR);
		pef = in.createTypedArray(PatientMeasurement.CREATOR);
		phosphates = in.createTypedArray(PatientMeasurement.CREATOR);
		haemodialysis = in.readParcelable(Haemodialysis.class.getClassLoader());
	}

	public Appointment[] getAppointments(){
		return appointments;
	}

	/**
	 * Returns the first entry, or null when the array is null or empty. The other single-item
	 * getters follow the same rule.
	 */
	public PatientMeasurement getBloodPressure(){
		if (bloodPressures != null && bloodPressures.length > 0){
			return bloodPressures[0];
		}
		return null;
	}

	public PatientMeasurement getKidneyFunction(){
		if (kidneyFunctions != null && kidneyFunctions.length > 0){
			return kidneyFunctions[0];
		}
		return null;
	}

	public PatientMeasurement getWeight(){
		if (weights != null && weights.length > 0){
			return weights[0];
		}
		return null;
	}

	public PatientMeasurement getCniTrough(){
		if (cniTroughs != null && cniTroughs.length > 0){
			return cniTroughs[0];
		}
		return null;
	}

	/**
	 * Both branches yield the field itself, so this returns null when the feed has no fitness
	 * summary.
	 */
	public FitnessSummary getFitnessSummary(){
		if (fitnessSummary != null){
			return fitnessSummary;
		}
		return null;
	}

	public PatientMeasurement getFvc(){
		if (fvc != null && fvc.length > 0){
			return fvc[0];
		}
		return null;
	}

	public PatientMeasurement getFev1(){
		if (fev1 != null && fev1.length > 0){
			return fev1[0];
		}
		return null;
	}

	public PatientMeasurement getFev1Fvc(){
		if (fev1Fvc != null && fev1Fvc.length > 0){
			return fev1Fvc[0];
		}
		return null;
	}

	public PatientMeasurement getFef2575(){
		if (fef2575 != null && fef2575.length > 0){
			return fef2575[0];
		}
		return null;
	}

	public PatientMeasurement getPef(){
		if (pef != null && pef.length > 0){
			return pef[0];
		}
		return null;
	}

	public PatientMeasurement getDyspnea(){
		if (dyspnea != null && dyspnea.length > 0){
			return dyspnea[0];
		}
		return null;
	}

	public PatientMeasurement getPulseOx(){
		if (pulseOx != null && pulseOx.length > 0){
			return pulseOx[0];
		}
		return null;
	}

	public PatientMeasurement getHeartRate(){
		if (heartRates != null && heartRates.length > 0){
			return heartRates[0];
		}
		return null;
	}

	/**
	 * Unlike the other single getters this has no null check; it depends on the array being
	 * non-null, which the empty default provides when the key is absent.
	 */
	public PatientMeasurement getTemperature(){
		if (temperature.length > 0){
			return temperature[0];
		}
		return null;
	}

	/**
	 * This relies on a non-null array in the same way as getTemperature.
	 */
	public PatientMeasurement getSputumVolume(){
		if (sputumVolume.length > 0){
			return sputumVolume[0];
		}
		return null;
	}

	public PatientMeasurement getBreathlessness(){
		if (breathlessness != null && breathlessness.length > 0){
			return breathlessness[0];
		}
		return null;
	}

	public PatientMeasurement getCreatinine(){
		if (creatinines != null && creatinines.length > 0){
			return creatinines[0];
		}
		return null;
	}

	public PatientMeasurement getPhosphate(){
		if (phosphates != null && phosphates.length > 0){
			return phosphates[0];
		}
		return null;
	}

	public Haemodialysis getHaemodialysis(){
		return haemodialysis;
	}

	/**
	 * Plural getters return the backing array itself, so a caller that changes its elements
	 * changes this feed; the result may be null.
	 */
	public PatientMeasurement[] getBloodPressures(){
		return bloodPressures;
	}

	public PatientMeasurement[] getKidneyFunctions(){
		return kidneyFunctions;
	}

	public PatientMeasurement[] getWeights(){
		return weights;
	}

	public PatientMeasurement[] getCniTroughs(){
		return cniTroughs;
	}

	/**
	 * getFev1s and getFEV1s both return fev1; getFev1FVCs and getFEV1FVCs, and getFef2575s and
	 * getFEF2575s, are likewise pairs over one field each.
	 */
	public PatientMeasurement[] getFev1s(){
		return fev1;
	}

	public PatientMeasurement[] getFev1FVCs(){
		return fev1Fvc;
	}

	public PatientMeasurement[] getFef2575s(){
		return fef2575;
	}

	/**
	 * psa has only this array getter; hasPsa tells whether it holds at least one entry.
	 */
	public PatientMeasurement[] getPsa(){
		return psa;
	}

	/**
	 * Returns false for both a null and an empty array; psa of length 0 gives false, length 2
	 * gives true.
	 */
	public boolean hasPsa(){
		return psa != null && psa.length > 0;
	}

	public PatientMeasurement[] getPulseOXes(){
		return pulseOx;
	}

	public PatientMeasurement[] getTemperatures(){
		return temperature;
	}

	public PatientMeasurement[] getSputumVolumes(){
		return sputumVolume;
	}

	public PatientMeasurement[] getBreathlessnessMeasurements(){
		return breathlessness;
	}

	public PatientMeasurement[] getFVCs(){
		return fvc;
	}

	public PatientMeasurement[] getFEV1s(){
		return fev1;
	}

	public PatientMeasurement[] getFEV1FVCs(){
		return fev1Fvc;
	}

	public PatientMeasurement[] getFEF2575s(){
		return fef2575;
	}

	public PatientMeasurement[] getPEFs(){
		return pef;
	}

	public PatientMeasurement[] getDyspneas(){
		return dyspnea;
	}

	public PatientMeasurement[] getCreatinines(){
		return creatinines;
	}

	public PatientMeasurement[] getPhosphates(){
		return phosphates;
	}

	public Compliance getCompliance(){
		return compliance;
	}

	public DrugSchedule[] getSchedules(){
		return schedules;
	}

	public ArticleLink[] getLinks(){
		return links;
	}

	public PatientMeasurement[] getHeartRates(){
		return heartRates;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Each writeTypedArray records the length, or a null marker, then each element through its
		// own writeToParcel; the matching createTypedArray reverses this with the same CREATOR.
		dest.writeTypedArray(appointments, flags);
		dest.writeTypedArray(bloodPressures, flags);
		dest.writeTypedArray(kidneyFunctions, flags);
		dest.writeTypedArray(cniTroughs, flags);
		// fitnessSummary, compliance and haemodialysis are written with their class name, so
		// readParcelable can rebuild the right type.
		dest.writeParcelable(fitnessSummary, flags);
		dest.writeTypedArray(fvc, flags);
		dest.writeTypedArray(fev1, flags);
		dest.writeTypedArray(temperature, flags);
		dest.writeTypedArray(breathlessness, flags);
		dest.writeTypedArray(fef2575, flags);
		dest.writeTypedArray(dyspnea, flags);
		dest.writeTypedArray(pulseOx, flags);
		dest.writeTypedArray(weights, flags);
		dest.writeTypedArray(creatinines, flags);
		dest.writeTypedArray(psa, flags);
		dest.writeTypedArray(sputumVolume, flags);
		dest.writeParcelable(compliance, flags);
		dest.writeTypedArray(schedules, flags);
		dest.writeTypedArray(links, flags);
		dest.writeTypedArray(heartRates, flags);
		dest.writeTypedArray(fev1Fvc, flags);
		dest.writeTypedArray(pef, flags);
		dest.writeTypedArray(phosphates, flags);
		// This is the last write, and its read must stay last in the Parcel constructor too.
		dest.writeParcelable(haemodialysis, flags);
	}

	@Override
	public int describeContents(){
		return 0;
	}
}
