#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support libraries' aar files, makes R and
# target/resources.ap_ with Debian's aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$T/classes
  [[ $name == monitor-* ]] && out=$T/test-classes
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
done
for pkg in com.solvivel.soyluna android.support.v7.appcompat android.support.compat android.support.v7.recyclerview; do
  mkdir -p $T/r/$pkg
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    $( [[ -d src/main/assets ]] && echo -A src/main/assets ) -I $FRAMEWORK --custom-package $pkg -J $T/r/$pkg -F $T/resources.ap_
  src=$(find $T/r/$pkg -name R.java)
  mkdir -p $T/generated-sources/r/${pkg//./\/}
  cp "$src" $T/generated-sources/r/${pkg//./\/}/R.java
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solvivel.soyluna
PROPS
