#!/usr/bin/env bash
# The part of Android's build that Maven lacks, run by pom.xml at initialize:
# 1. puts each AAR's classes.jar (copied to target/aars by maven-dependency-plugin) into
#    target/classes, where Maven's class paths see it;
# 2. packages the manifest and src/main/res, with the res/ of the libraries that read their own
#    R class and of those whose resources they use, into target/app-resources.apk with Debian's
#    aapt, and writes the first ones' R classes to target/generated-sources/library-r. The app's
#    own R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# Libraries whose code reads its own resources through R, and those whose resources they use.
libraries_with_r="work-runtime appcompat appcompat-resources"
libraries_res_only="core"

mkdir -p "$target/classes"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$aars/$name"
  unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$aars/$name" 2>/dev/null || true
  if [ -f "$aars/$name/classes.jar" ]; then
    unzip -qo "$aars/$name/classes.jar" -d "$target/classes"
  fi
done

# Debian's framework-res is API 29 and android:lStar came with API 31: aapt cannot resolve the
# one styleable entry that names it (core's ColorStateListItem), so that entry is left out.
sed -i '/<attr name="android:lStar"\/>/d' "$aars/core/res/values/values.xml"

overlays=()
for name in $libraries_with_r $libraries_res_only; do
  overlays+=(-S "$aars/$name/res")
done
package_resources() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${overlays[@]}" -I "$framework" "$@"
}
package_resources -F "$target/app-resources.apk"

# The same resources give the same ids, so each library's R matches the packaged APK.
library_r=$target/generated-sources/library-r
rm -rf "$library_r"
for name in $libraries_with_r; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -n 1)
  out=$target/aapt-r/$name
  rm -rf "$out"
  mkdir -p "$out" "$library_r/${package//.//}"
  package_resources --custom-package "$package" -J "$out"
  cp "$(find "$out" -name R.java)" "$library_r/${package//.//}/R.java"
done
