/*
 * A plain stand-in for the native CruxAndroid library (libCruxAndroid.so), which can't be had.
 *
 * It holds one function for each `native` method of com.ralrevio.crux.**, so that the Java side
 * loads and runs: create_cpp_obj hands out a new handle (an incrementing number that points at
 * nothing), and every other function does no work and answers plainly: the caller's default where
 * it passes one, else 0, false, null or an empty array; a conversion answers -1 (no result code).
 * It never calls back into Java and never throws. Built by the Maven build (pom.xml) with gcc and
 * the JDK's JNI headers into native/libCruxAndroid.so in the build directory.
 */
#include <jni.h>

static jlong next_handle = 0;

static jlong new_handle(void) {
    return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST);
}

/* com.ralrevio.crux.CruxObjectTemplate */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_CruxObjectTemplate_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_CruxObjectTemplate_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cpp_obj) {}

/* com.ralrevio.crux.codecs.json.CruxJsonDecoder */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_codecs_json_CruxJsonDecoder_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_codecs_json_CruxJsonDecoder_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.fit.CruxFitParser */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_fit_CruxFitParser_create_1cpp_1obj(JNIEnv *env, jobject obj, jstring path, jint optionsCode) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_fit_CruxFitParser_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_fit_CruxFitParser_parse_1all(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }

/* com.ralrevio.crux.location.CruxCheapBreadcrumb */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_add(JNIEnv *env, jobject obj, jlong cppObj, jlong time_ms, jdouble lat, jdouble lon) {}
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_get_1lat(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_get_1lon(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_get_1total_1adds(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_location_CruxCheapBreadcrumb_size(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }

/* com.ralrevio.crux.location.CruxCheapRuler */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_location_CruxCheapRuler_create_1cpp_1obj(JNIEnv *env, jobject obj, jdouble lat) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_location_CruxCheapRuler_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.plan.CruxPlan */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_CruxPlan_create_1cpp_1obj(JNIEnv *env, jobject obj, jstring path) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlan_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_CruxPlan_get_1path(JNIEnv *env, jobject obj, jlong cppObj) { return NULL; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_CruxPlan_start(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlan_set_1value(JNIEnv *env, jobject obj, jlong cppObj, jint triggerTypeCode, jdouble trigger_value) {}
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlan_get_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionTypeCode, jdouble def) { return def; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_CruxPlan_get_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionTypeCode) { return NULL; }

/* com.ralrevio.crux.plan.CruxPlanConverterErgMrc */
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterErgMrc_convert_1to_1plan(JNIEnv *env, jclass cls, jstring srcPath, jstring dstPath) { return -1; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterErgMrc_is_1format(JNIEnv *env, jclass cls, jstring path) { return JNI_FALSE; }

/* com.ralrevio.crux.plan.CruxPlanConverterFit */
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterFit_convert_1to_1plan(JNIEnv *env, jclass cls, jstring srcPath, jstring dstPath) { return -1; }

/* com.ralrevio.crux.plan.CruxPlanConverterTodaysPlan */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTodaysPlan_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTodaysPlan_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTodaysPlan_convert(JNIEnv *env, jobject obj, jlong cppObj, jstring summaryPath, jstring detailsPath, jstring outPath) { return JNI_FALSE; }

/* com.ralrevio.crux.plan.CruxPlanConverterTrainingPeaks */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTrainingPeaks_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTrainingPeaks_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanConverterTrainingPeaks_convert(JNIEnv *env, jobject obj, jlong cppObj, jstring summaryPath, jstring detailsPath, jstring outPath) { return JNI_FALSE; }

/* com.ralrevio.crux.plan.CruxPlanManager */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_register_1folder(JNIEnv *env, jobject obj, jlong cppObj, jstring path) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_query_1plans(JNIEnv *env, jobject obj, jlong cppObj, jint requestId, jint scheduled_start_day_min, jint scheduled_start_day_max) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_select_1plan(JNIEnv *env, jobject obj, jlong cppObj, jstring path) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_set_1scale_1percent(JNIEnv *env, jobject obj, jlong cppObj, jint scale_percent) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_deselect_1plan(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1selected(JNIEnv *env, jobject obj, jlong cppObj) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_is_1live(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1value(JNIEnv *env, jobject obj, jlong cppObj, jint trigger, jdouble def) { return def; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_set_1value(JNIEnv *env, jobject obj, jlong cppObj, jint trigger, jdouble value) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_set_1ftp(JNIEnv *env, jobject obj, jlong cppObj, jint ftp) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_add_1delta_1work(JNIEnv *env, jobject obj, jlong cppObj, jlong deltaMs, jdouble deltaWorkJoules) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_skip_1to_1progress_1sec(JNIEnv *env, jobject obj, jlong cppObj, jint progress_sec) { return JNI_FALSE; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1progress_1sec(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1interval_1distance_1remaining_1m(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1interval_1duration_1remaining_1sec(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble def) { return def; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1action_1value_1num_1mid(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble def) { return def; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionType) { return NULL; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_CruxPlanManager_get_1scale_1percent(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }

/* com.ralrevio.crux.plan.editor.CruxPlanEditor */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_add_1stream(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_delete_1stream(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_explode(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble def) { return def; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionType) { return NULL; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1progress_1type(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1exploded_1distance_1m(JNIEnv *env, jobject obj, jlong cppObj, jboolean allowEstimate) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1exploded_1duration_1sec(JNIEnv *env, jobject obj, jlong cppObj, jboolean allowEstimate) { return 0; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1exploded_1graph_1points(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1exploded_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1exploded_1interval_1count(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1primary_1action_1type(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1scale_1percent(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1stream(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_get_1streams(JNIEnv *env, jobject obj, jlong cppObj, jint requestId) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_load(JNIEnv *env, jobject obj, jlong cppObj, jstring fileName) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_move_1stream(JNIEnv *env, jobject obj, jlong cppObj, jint fromIndex, jint toIndex) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_save(JNIEnv *env, jobject obj, jlong cppObj, jstring name) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_set_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_set_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jstring str) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_set_1scale_1percent(JNIEnv *env, jobject obj, jlong cppObj, jint scalePct) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanEditor_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong cObj) { return new_handle(); }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_add_1new_1sub_1interval(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_delete_1sub_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return JNI_FALSE; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble def) { return def; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionType) { return NULL; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1distance_1m(JNIEnv *env, jobject obj, jlong cppObj, jboolean allowEstimate) { return 0; }
JNIEXPORT jdouble JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1duration_1sec(JNIEnv *env, jobject obj, jlong cppObj, jboolean allowEstimate) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1sub_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1sub_1interval_1count(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_get_1sub_1intervals(JNIEnv *env, jobject obj, jlong cppObj, jint requestId) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_move_1sub_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint fromIndex, jint toIndex) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_set_1action_1value_1num(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jdouble value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_set_1action_1value_1str(JNIEnv *env, jobject obj, jlong cppObj, jint actionType, jstring value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_set_1distance_1m(JNIEnv *env, jobject obj, jlong cppObj, jdouble distanceM) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_set_1duration_1sec(JNIEnv *env, jobject obj, jlong cppObj, jdouble durationSec) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanIntervalEditor_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.plan.editor.CruxPlanStreamEditor */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong cObj) { return new_handle(); }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_delete_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_add_1new_1interval(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_get_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint index) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_get_1interval_1count(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_get_1intervals(JNIEnv *env, jobject obj, jlong cppObj, jint requestId) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_move_1interval(JNIEnv *env, jobject obj, jlong cppObj, jint fromIndex, jint toIndex) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_plan_editor_CruxPlanStreamEditor_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.processors.CruxProcessorElevation */
JNIEXPORT jdoubleArray JNICALL Java_com_ralrevio_crux_processors_CruxProcessorElevation_calculate_1elevation(JNIEnv *env, jobject obj, jlong cppObj, jlong timeMs, jdouble elevationM, jdouble speedMps, jdouble distanceM, jlong absTimeMs) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_processors_CruxProcessorElevation_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_processors_CruxProcessorElevation_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.processors.CruxProcessorRelativeEffort */
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_processors_CruxProcessorRelativeEffort_add_1heartbeats(JNIEnv *env, jobject obj, jlong cppObj, jlong deltaMs, jfloat deltaBeats) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_processors_CruxProcessorRelativeEffort_create_1cpp_1obj(JNIEnv *env, jobject obj, jint maxHr, jboolean isCycling) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_processors_CruxProcessorRelativeEffort_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}

/* com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_decode(JNIEnv *env, jobject obj, jlong cppObj, jbyteArray bytes, jint size) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_encode(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_get_1app_1prefs(JNIEnv *env, jobject obj, jlong cppObj, jint id) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_get_1user_1prefs(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jintArray JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_get_1profile_1ids(JNIEnv *env, jobject obj, jlong cppObj) { return (*env)->NewIntArray(env, 0); }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_get_1sensor_1prefs(JNIEnv *env, jobject obj, jlong cppObj, jint id) { return 0; }
JNIEXPORT jintArray JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_get_1sensor_1ids(JNIEnv *env, jobject obj, jlong cppObj) { return (*env)->NewIntArray(env, 0); }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_load(JNIEnv *env, jobject obj, jlong cppObj, jstring folderPath) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_register_1app_1prefs(JNIEnv *env, jobject obj, jlong cppObj, jint id) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_register_1user_1prefs(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_register_1sensor_1prefs(JNIEnv *env, jobject obj, jlong cppObj, jint id) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltPrefs_save(JNIEnv *env, jobject obj, jlong cppObj, jstring folderPath) { return JNI_FALSE; }

/* com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_add_1widget_1default(JNIEnv *env, jobject obj, jlong cppObj, jint widgetType, jboolean enabled) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_create_1cpp_1obj(JNIEnv *env, jobject obj, jboolean initToDefault) { return new_handle(); }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_decode(JNIEnv *env, jobject obj, jlong cppObj, jbyteArray data, jint dataSize) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_encode(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1date_1visibility(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1display_1count(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1seconds_1visibility(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1type(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1widget(JNIEnv *env, jobject obj, jlong cppObj, jint pos) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1widget_1count(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_get_1widget_1visibility(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_is_1notif_1badge_1visible(JNIEnv *env, jobject obj, jlong cppObj) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_move(JNIEnv *env, jobject obj, jlong cppObj, jint fromIndex, jint toIndex) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_remove_1widget_1at(JNIEnv *env, jobject obj, jlong cppObj, jint i) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1date_1visibility(JNIEnv *env, jobject obj, jlong cppObj, jint visibility) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1display_1count(JNIEnv *env, jobject obj, jlong cppObj, jint count) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1notif_1badge_1visible(JNIEnv *env, jobject obj, jlong cppObj, jboolean notifBadgeVisible) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1seconds_1visibility(JNIEnv *env, jobject obj, jlong cppObj, jint visibility) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1type(JNIEnv *env, jobject obj, jlong cppObj, jint watchfaceType) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1widget_1visibility(JNIEnv *env, jobject obj, jlong cppObj, jint visibility) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceCfg_set_1widgets_1per_1page(JNIEnv *env, jobject obj, jlong cppObj, jint widgetsPerPage) {}

/* com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget */
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_get_1timezone_1offset_1sec(JNIEnv *env, jobject obj, jlong cObj) { return 0; }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_get_1title(JNIEnv *env, jobject obj, jlong cObj) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_get_1widget_1type(JNIEnv *env, jobject obj, jlong cObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_is_1enabled(JNIEnv *env, jobject obj, jlong cObj) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_set_1enabled(JNIEnv *env, jobject obj, jlong cObj, jboolean enabled) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_set_1timezone_1offset_1sec(JNIEnv *env, jobject obj, jlong cObj, jint timezoneOffsetSec) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_bolt_CruxBoltWatchfaceWidget_set_1title(JNIEnv *env, jobject obj, jlong cObj, jstring title) { return JNI_FALSE; }

/* com.ralrevio.crux.product_specific.rnnr.CruxLogSyncResult */
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncResult_toString(JNIEnv *env, jclass cls, jint result) { return NULL; }

/* com.ralrevio.crux.product_specific.rnnr.CruxLogSyncSm */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong upTimeMs, jstring privateTmpDir, jstring deviceName) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_get_1state(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_handle_1event(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_handle_1event_1with_1integer(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType, jint integer) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxLogSyncSm_handle_1event_1with_1string(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType, jstring str) { return JNI_FALSE; }

/* com.ralrevio.crux.product_specific.rnnr.CruxRnnrEpoSm */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong upTimeMs, jstring prefsFolderPath) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_get_1state(JNIEnv *env, jobject obj, jlong cppObj) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_handle_1event(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_handle_1event_1with_1int(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType, jint value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrEpoSm_handle_1event_1with_1string(JNIEnv *env, jobject obj, jlong cppObj, jlong upTimeMs, jint eventType, jstring str) { return JNI_FALSE; }

/* com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuResult */
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuResult_toString(JNIEnv *env, jclass cls, jint result) { return NULL; }

/* com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuSm */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong upTimeMS, jint appProfileType, jstring channel) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObjRef) {}
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_get_1upgrade_1state(JNIEnv *env, jobject obj, jlong cppObjRef) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_handle_1event(JNIEnv *env, jobject obj, jlong cppObjRef, jlong upTimeMS, jint event) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_handle_1event_1with_1integer(JNIEnv *env, jobject obj, jlong cppObjRef, jlong upTimeMS, jint event, jint param) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_product_1specific_rnnr_CruxRnnrFwuSm_handle_1event_1with_1string(JNIEnv *env, jobject obj, jlong cppObjRef, jlong upTimeMS, jint event, jstring param) { return JNI_FALSE; }

/* com.ralrevio.crux.route.CruxRouteElevFilter */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_route_CruxRouteElevFilter_create_1cpp_1obj(JNIEnv *env, jobject obj) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_route_CruxRouteElevFilter_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong cppObj) {}
JNIEXPORT void JNICALL Java_com_ralrevio_crux_route_CruxRouteElevFilter_add_1point(JNIEnv *env, jobject obj, jlong cppObj, jfloat distanceM, jfloat elevationM, jboolean lastSample) {}

/* com.ralrevio.crux.utility.CruxPrefs */
JNIEXPORT jlong JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_create_1cpp_1obj(JNIEnv *env, jobject obj, jlong prefsPtr) { return new_handle(); }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_destroy_1cpp_1obj(JNIEnv *env, jobject obj, jlong mCppObj) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1bool_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jboolean def) { return def; }
JNIEXPORT jbyteArray JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1bytes(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT jfloat JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1float_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jfloat def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1int16_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1int32_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1int8_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jintArray JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1keys(JNIEnv *env, jobject obj, jlong value) { return (*env)->NewIntArray(env, 0); }
JNIEXPORT jstring JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1string_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jstring def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1uint16_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1uint32_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1uint8_1def(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint def) { return def; }
JNIEXPORT jint JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_get_1update_1time(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1bool(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1float(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1int16(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1int32(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1int8(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1string(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_has_1update_1time(JNIEnv *env, jobject obj, jlong mCppObj, jint key) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_is_1dirty(JNIEnv *env, jobject obj, jlong mCppObj) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_set_1dirty(JNIEnv *env, jobject obj, jlong mCppObj, jboolean value) {}
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1bool(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jboolean value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1bytes(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jbyteArray value, jint bytesLen) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1float(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jfloat value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1int16(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jint value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1int32(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jint value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1int8(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jint value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1string(JNIEnv *env, jobject obj, jlong prefsPtr, jint key, jstring value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrevio_crux_utility_CruxPrefs_put_1update_1time(JNIEnv *env, jobject obj, jlong mCppObj, jint key, jint secondsSinceRef) { return JNI_FALSE; }
