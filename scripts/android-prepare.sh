#!/usr/bin/env bash
# Puts the support library AARs on the class path and makes R with Debian's aapt.
# Called by Maven in generate-sources with the build folder; run from the project root.
set -euo pipefail
out=$1
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()
for aar in "$out"/deps/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/$name"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor comes with Robolectric and belongs on the test class path only
  case "$name" in androidx.test.*) classes="$out/test-classes" ;; *) classes="$out/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.veldavel.meritcabsdriver
PROPS
