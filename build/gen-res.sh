#!/usr/bin/env bash
# Generates R (Debian's aapt), the AIDL interfaces (Debian's aidl), the resource package and
# Robolectric's test_config.properties, and unpacks the served AARs, whose classes go to the
# output folder (Maven puts no AAR on a class path); Robolectric's androidx.test AARs go to the tests'. Called by Maven in generate-sources; $1 = project dir, $2 = build dir.
set -e
cd "$1"
mkdir -p "$2"
T=$2; A=$T/aar; G=$T/generated-sources
rm -rf $G/r $G/aidl && mkdir -p $G/r $G/aidl $T/robolectric/com/android/tools
mkdir -p $T/classes $T/test-classes
for f in $A/*.aar; do
	d=${f%.aar}; o=$T/classes; [[ $d == */test-* ]] && o=$T/test-classes
	[ -f $d/classes.jar ] || (mkdir -p $d && cd $d && jar xf "$f" && cd $o && jar xf $d/classes.jar)
done
RES=""
for d in appcompat-v7 play-services-basement play-services-base play-services-ads; do RES="$RES -S $A/$d/res"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -J $G/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
	--extra-packages android.support.v7.appcompat:com.google.android.gms:com.google.android.gms.base:com.google.android.gms.ads \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
rm -f $G/r/com/solvarex/sportsrep/Manifest.java	# the project writes its own Manifest class
for f in $(find src/main/aidl -name '*.aidl'); do aidl -Isrc/main/aidl -o$G/aidl "$f"; done
cat > $T/robolectric/com/android/tools/test_config.properties <<E
android_merged_manifest=$1/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$1/src/main/assets
android_custom_package=com.solvarex.sportsrep
E
