#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied into
# target/aar: their classes go to target/classes, as Maven puts no AAR on a class path, and their
# res/ to aapt. aapt makes R for the app and for each library whose classes read their own R, and
# packs the resources that Robolectric loads (see src/test/resources/com/android/tools).
set -e
cd "$(dirname "$0")/target"
res=()
for aar in aar/*.aar; do
	dir=aar-x/$(basename "$aar" .aar)
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d classes
	fi
	if [ -d "$dir/res" ]; then
		# aapt v1 reads no <id name=.../> shorthand
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$dir/res")
	fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
	--extra-packages androidx.core:androidx.fragment:androidx.drawerlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
