# Build step run by Maven (generate-sources), the part of Android's build that Maven lacks:
# unpacks the AARs that Maven copied to target/aar and target/aar-test, puts their classes on the
# class paths, and compiles the app's and the AARs' resources with aapt into target/resources.ap_
# and the R classes, for Robolectric to read.
set -e
cd target
rm -rf aar-unpacked generated-sources/r && mkdir -p aar-unpacked generated-sources/r classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [[ $aar == aar-test/* ]] && classes=test-classes || classes=classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt v1 reads no <id name="..."/>, the form that aapt2 takes
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -F resources.ap_ -J generated-sources/r --extra-packages "$extra"
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_custom_package=com.example.dicegame
EOF
