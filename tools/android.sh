#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin has copied every AAR to target/aars
# and kotlin-android-extensions + kotlin-compiler-embeddable to target/kae-lib. Needs unzip, aapt and
# android-framework-res (apt-get install -y unzip aapt android-framework-res).
#  1. unzips each AAR; merges its classes.jar (+ libs/*.jar) into target/classes, which is on every class path
#  2. aapt (v1): R.java for the app and every library package with resources, and target/resources.ap_
#     (compiled resources) that Robolectric loads in its default binary resource mode
#  3. javac: R classes into target/classes
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#  5. builds target/kae: the kotlin-android-extensions compiler plugin with its registrar swapped for
#     tools/KaeRegistrar.java (1.9.22's own registrar refuses to run: "no longer supported")
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/aar" "$B/generated-sources/r" "$B/kae"
mkdir -p "$B/aar" "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools" "$B/kae"

cp -r src/main/res "$B/aar/app-res"
S=(-S "$B/aar/app-res")
P=()
for a in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi
  done
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 rejects three aapt2-isms: <id name=".."/>, a format on android: attrs, forward "@id/" references
for s in "${S[@]}"; do
  [ "$s" = -S ] && continue
  find "$s" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$s" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -m -J "$B/generated-sources/r" -F "$B/resources.ap_"
javac -nowarn -encoding UTF-8 --release 8 -d "$B/classes" $(find "$B/generated-sources/r" -name R.java)

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
PROPS

unzip -qo "$B"/kae-lib/kotlin-android-extensions-*.jar -d "$B/kae" \
  -x META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
javac -nowarn -cp "$B/kae:$(echo "$B"/kae-lib/kotlin-compiler-embeddable-*.jar)" -d "$B/kae" tools/KaeRegistrar.java
echo kaeshim.KaeRegistrar > "$B/kae/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
