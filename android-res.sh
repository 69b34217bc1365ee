#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, puts their classes where javac and
# Robolectric find them, makes R.java and the resource package with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x"

res_args=()
packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$t/aar/main/$name.aar" ]; then
    dest=$t/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      # androidx.cardview's R is src/main/java/androidx/cardview/R.java and stays as it is.
      [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
    fi
  else
    dest=$t/test-classes
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=de.torvavio.sportapp
EOF
