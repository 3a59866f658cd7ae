#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# runs Debian's aapt over the app's and the libraries' resources, writing every R class and the
# resource package that Robolectric reads (ANDROID-BUILD.md beside the project describes the steps).
set -euo pipefail
framework=$1
target=$2
cd "$(dirname "$0")/.."
base=$PWD
mkdir -p "$target"/aar "$target"/classes "$target"/generated-sources/r "$target"/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aar/$name
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target"/classes -x 'META-INF/*'
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		for values in "$dir"/res/values*/values*.xml; do
			[ -f "$values" ] || continue
			sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$values"
		done
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
	-J "$target"/generated-sources/r -F "$target"/resources.ap_ --extra-packages "$extra"
cat > "$target"/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bralatix.app
PROPS
