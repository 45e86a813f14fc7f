/*
 * Collects timestamped pressure samples and reduces them to a current pressure value and a trend
 * figure. Samples must first be stored through setPressureLogData, which stamps each with its time
 * since the first one. calcPressureData then takes the first sample's pressure as the current
 * value and feeds up to mSampleMin leading samples to calclationRegressionTrend. That method fits
 * a least-squares line of pressure against elapsed time and returns the root-mean-square of the
 * residuals, or fixed values for small sample counts. calcMUL and calcDIV do the arithmetic
 * through BigDecimal at 12 decimal places, and the getters expose the results, with -1 meaning no
 * value.
 */
package com.android.alog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 気圧情報管理クラス
 *
 */
class DataPressure {

	private static final String TAG = "DataPressure";

	// 気圧トレンド初期値
	private static final double DEFAULT_TREND = 90;

	/**
	 * Kept only for callers through its getter and setter; the calculations in this class never
	 * read it.
	 */
	private boolean hasPressure = false;
	private List<PressureData> mPressureDataList = null;
	/**
	 * Both results start at -1, the same value setNonePressureSensor writes, and calcPressureData
	 * overwrites both.
	 */
	private double mPressure = -1;
	private double mPressureTrend = -1;
	/**
	 * Timestamp of the first stored sample; every later sample's elapsedTime is measured from it.
	 */
	private long mFirstPressureTime;

	// 取得間隔
	public static final int DEFAULT_INTERVAL = 200;
	private int mExtractInterval;
	// 最大サンプル数
	private static final int DEFAULT_SAMPLE_MAX = 10;
	private int mSampleMax;
	// 最小サンプル数
	public static final int DEFAULT_SAMPLE_MIN = 5;
	private int mSampleMin;
	/**
	 * Sample counts at or below this yield the fixed trend 90 and a dispersion of 0.
	 */
	private static final int DEFAULT_CALC_SAMPLE_MIN = 2;

	/**
	 * 気圧取得コンストラクタ
	 */
	public DataPressure() {
		// 気圧取得
		DebugLog.debugLog(TAG, "start - getPressure()");
		mExtractInterval = DEFAULT_INTERVAL;
		mSampleMax = DEFAULT_SAMPLE_MAX;
		mSampleMin = DEFAULT_SAMPLE_MIN;
		mPressureDataList = new ArrayList<PressureData>();
		mFirstPressureTime = 0;
		DebugLog.debugLog(TAG, "end - getPressure()");
	}

	/**
	 * 気圧センサが端末に存在しない場合の設定
	 */
	public void setNonePressureSensor() {
		mPressure = -1;
		mPressureTrend = -1;
	}

	/**
	 * 気圧時間差分付与処理
	 * @param mPressureData
	 */
	public void setPressureLogData(final PressureData mPressureData) {
		if (null != mPressureDataList) {
			// The first sample anchors the time base, so times 1000 then 1200 give elapsedTime 0
			// then 200; the passed object itself is modified before it is stored.
			if (mPressureDataList.size() == 0) {
				mFirstPressureTime = mPressureData.time;
				mPressureData.elapsedTime = 0L;
			} else {
				mPressureData.elapsedTime = mPressureData.time - mFirstPressureTime;
			}
			mPressureDataList.add(mPressureData);
		}
	}

	/**
	 * 気圧トレンド取得
	 * 
	 * <pre>
	 * 1.5個未満の場合は、90加算する
	 * 2.5個未満で、100以上の場合は、-1とする
	 * 3.2個以下の場合を除き、トレンドを計算する
	 * 4.気圧1つ目を、気圧とする
	 * </pre>
	 */
	public void calcPressureData() {

		// At least one sample must have been stored, because get(0) below throws on an empty list.
		DebugLog.debugLog(TAG, "start - getPressureLogData(String)");

		// 反映用サンプルリスト
		List<PressureData> mSamplePressureList = new ArrayList<PressureData>();
		// 1つ目を気圧とする
		mPressure = mPressureDataList.get(0).pressure;
		DebugLog.debugLog(TAG, "pos : " + 0 + " pressure : " + mPressure);

		// 気圧時刻を取得
		long _pressureTime = mPressureDataList.get(0).time;

		// 5サンプルまで作成する
		int pos = 0;
		while (mSamplePressureList.size() < mSampleMin && pos < mPressureDataList.size()) {
			PressureData pd = mPressureDataList.get(pos);
			DebugLog.debugLog(TAG, "time : " + pd.time + " elapsedTime : " + pd.elapsedTime + " pressure : " + pd.pressure);

			// A sample whose time equals the one just added ends collection, so times 0, 200, 200,
			// 400 yield only two samples and hence the trend 90.
			if (0 == mSamplePressureList.size() || mSamplePressureList.get(mSamplePressureList.size() - 1).time != pd.time) {
				// 配列に追加
				mSamplePressureList.add(pd);
			} else {
				DebugLog.debugLog(TAG, "break create sampleList loop");
				break;
			}
			int extractInterval = mExtractInterval;
			pos++;
		}

		// 気圧トレンド計算
		mPressureTrend = calclationRegressionTrend(mSamplePressureList.toArray(new PressureData[mSamplePressureList.size()]));
		DebugLog.debugLog(TAG, "pressure : " + mPressure + " pressureTrend : " + mPressureTrend);

		DebugLog.debugLog(TAG, "end - getPressureLogData(String)");
	}

	/**
	 * 位置情報の時刻に近い気圧の時刻のポジションを取得する
	 * 
	 * @param gpsTime
	 * @return 最も近い気圧データの位置（データなしの場合は-1）
	 */
	private int getNearGpsTimePosition(final long gpsTime) {

		DebugLog.debugLog(TAG, "start - getNearGpsTimePosition(long)");

		// Linear scan for the smallest absolute time gap; the strict comparison keeps the earliest
		// index on ties, and an empty list leaves -1.
		int returnPosition = -1;
		long differenceTime = Long.MAX_VALUE;
		long gpsPressureDiffTime;

		for (int pos = 0; pos < mPressureDataList.size(); pos++) {
			gpsPressureDiffTime = mPressureDataList.get(pos).time - gpsTime;
			if (Math.abs(gpsPressureDiffTime) < differenceTime) {
				differenceTime = Math.abs(gpsPressureDiffTime);
				returnPosition = pos;
			}
		}

		DebugLog.debugLog(TAG, "end - getNearGpsTimePosition(long)");

		return returnPosition;
	}

	/**
	 * 回帰分析による計算
	 * @param mSamplePressureList 気圧サンプル配列
	 * @return 気圧トレンド
	 */
	private double calclationRegressionTrend(final PressureData[] mSamplePressureList) {
		DebugLog.debugLog(TAG, "start - calclationRegressionTrend(PressureData[])");

		// データ数
		int sampleCount = mSamplePressureList.length;
		DebugLog.debugLog(TAG, "sampleCount : " + sampleCount);

		// サンプル数が2以下の場合は、90を返却する
		if (sampleCount <= DEFAULT_CALC_SAMPLE_MIN) {
			DebugLog.debugLog(TAG, "end1 - calclationRegressionTrend(PressureData[])");
			return DEFAULT_TREND;
		}

		// 気圧の合計
		double timeSum = 0;
		// 経過時間の合計
		double sumPressure = 0;
		// 経過時間×気圧の合計
		double sumTime2Data = 0;
		// 経過時間の2乗の合計
		double sumPressure2Data = 0;
		double sum1_2_3_4_5 = 0;
		double sum6_7_8 = 0;
		double a = 0;
		double b = 0;

		// 1つ目から処理する
		for (int i = 0; i < sampleCount; i++) {
			// sumPressure collects elapsed times, timeSum collects pressures, sumPressure2Data
			// collects squared elapsed times and sumTime2Data collects elapsed time times
			// pressure.
			sumPressure = sumPressure + (double) mSamplePressureList[i].elapsedTime;
			timeSum = timeSum + (double) mSamplePressureList[i].pressure;
			sumPressure2Data = sumPressure2Data + calcMUL((double) mSamplePressureList[i].elapsedTime, (double) mSamplePressureList[i].elapsedTime);
			sumTime2Data = sumTime2Data + calcMUL((double) mSamplePressureList[i].elapsedTime, (double) mSamplePressureList[i].pressure);
		}

		// With t as elapsed time and p as pressure, these are Σtp − Σt·Σp/n and Σt² − (Σt)²/n;
		// their ratio is the slope a, and the intercept b is (Σp − a·Σt)/n.
		sum1_2_3_4_5 = sumTime2Data - (calcDIV(sumPressure * timeSum, (double) sampleCount));
		sum6_7_8 = sumPressure2Data - (calcDIV(sumPressure * sumPressure, (double) sampleCount));

		// 傾き
		a = calcDIV(sum1_2_3_4_5, sum6_7_8);
		// 切片
		b = calcDIV((timeSum - (sumPressure * a)), (double) sampleCount);

		DebugLog.debugLog(TAG, "a : " + a + " b : " + b);

		// Residual of each sample from the fitted line; for three equal pressures the fit is flat,
		// every residual is 0, and the trend becomes 0 + 90 = 90.
		double[] ps = new double[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			ps[i] = (a * (double) mSamplePressureList[i].elapsedTime + b) - (double) mSamplePressureList[i].pressure;
		}

		// 分散値取得
		double ret = pressureDispersion(sampleCount, ps);
		DebugLog.debugLog(TAG, "ret before : " + ret);

		// 5未満の場合、90足して100以上になった場合は、-1
		if (sampleCount < mSampleMin) {
			// Only 3 or 4 samples reach here. An RMS of 2.5 becomes 92.5, while an RMS of 12
			// becomes 102 and is replaced by -1, so these results lie in [90, 100) or are -1. Five
			// samples return the bare RMS.
			ret += DEFAULT_TREND;
			if (ret >= 100) {
				ret = -1;
			}
		}

		DebugLog.debugLog(TAG, "ret after : " + ret);

		DebugLog.debugLog(TAG, "end - calclationRegressionTrend(PressureData[])");

		return ret;
	}

	/**
	 * サンプリングでの分散値を取得する
	 * @param num 取得数
	 * @param pres 回帰直線との差の配列
	 * @return 分散値
	 */
	private double pressureDispersion(final int num, final double[] pres) {
		DebugLog.debugLog(TAG, "start - pressureDispersion(int, double[])");

		DebugLog.debugLog(TAG, "num : " + num);

		double ret = 0.0;
		// サンプリング数が2つ以下の場合、分散値は0
		if (num <= DEFAULT_CALC_SAMPLE_MIN) {
			DebugLog.debugLog(TAG, "end1 - pressureDispersion(int, double[])");
			return 0.0;
		}

		// 回帰直線との差の2乗を加算
		for (int i = 0; i < num; i++) {
			// Sum of squared residuals; residuals 1, -1 and 0 give 2, and sqrt(2/3) ≈ 0.816 is
			// returned.
			ret = ret + Math.pow(pres[i], 2d);
		}

		DebugLog.debugLog(TAG, "end - pressureDispersion(int, double[])");

		// 差の自乗の平均値の平方根を返却する
		return Math.sqrt(ret / (double) num);
	}

	/**
	 * 計算(Double * Double)
	 * @param dnum1
	 * @param dnum2
	 * @return 積
	 */
	private double calcMUL(final double dnum1, final double dnum2) {
		// 小数切り上げ（0から離れる方向）、12桁まで有効
		return Double.parseDouble(new BigDecimal(Double.toString(dnum1)).multiply(new BigDecimal(Double.toString(dnum2))).setScale(12, BigDecimal.ROUND_UP).toString());
	}

	/**
	 * 割り算(Double / Double)
	 * @param dnum1
	 * @param dnum2
	 * @return 商（計算できない場合は0）
	 */
	private double calcDIV(final double dnum1, final double dnum2) {

		double dResult = 0;

		// Values pass through Double.toString so that BigDecimal sees their shortest decimal form.
		// A zero divisor, such as a zero sum6_7_8, makes divide throw, and the catch turns that
		// into 0.
		try {
			// 小数切り上げ（0から離れる方向）、12桁まで有効
			dResult = Double.parseDouble(new BigDecimal(Double.toString(dnum1)).divide(new BigDecimal(Double.toString(dnum2)), 12, BigDecimal.ROUND_UP).toString());

		} catch (Exception e) {
			DebugLog.errorLog(TAG, "end1 - calcDIV(double, double)");
			dResult = 0;
		}

		return dResult;
	}

	public double getPressure() {
		return mPressure;
	}

	public double getPressureTrend() {
		return mPressureTrend;
	}

	public boolean isHasPressure() {
		return hasPressure;
	}

	public void setHasPressure(boolean hasPressure) {
		this.hasPressure = hasPressure;
	}

}
