#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (target/classes)
# and compiles src/main/res with their res/ through Debian's aapt, which also writes the R classes.
set -e
cd "$(dirname "$0")"
T=target; RES=""; PK="br.ixtevan.sectionedRecyclerView"
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null; done
  [ -d "$d/res" ] || continue
  sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/values.xml 2>/dev/null || true
  RES="$RES -S $d/res"; PK="$PK:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  -A src/main/assets --extra-packages $PK
# The R classes go straight to target/classes: the first commit's R.java copies under src/main/java have the
# same paths and are left out of Maven's compile, which would leave out these too.
javac --release 17 -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
# Maven's incremental compile would delete them as files of its last run (they are written during the build)
# and fall back on those copies: forget its last run, so that it compiles everything against these.
rm -rf $T/maven-status/maven-compiler-plugin/compile
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
