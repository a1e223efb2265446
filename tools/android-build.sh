#!/usr/bin/env bash
# 构建步骤（exec-maven-plugin 在 generate-sources 调用）：
# 解开 AAR 的 classes.jar，用 Debian 的 aapt 生成 R.java 与资源包，写 Robolectric 的 test_config.properties。
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar-unpacked"
gen="$target/generated-sources/r"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name"
    if [ -f "$work/$name/classes.jar" ]; then
        unzip -q -o "$work/$name/classes.jar" -d "$target/classes"
    fi
    if [ -d "$work/$name/res" ]; then
        res_args+=(-S "$work/$name/res")
    fi
    if [ -s "$work/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

# 只在测试范围的 AAR（Robolectric 带来的 androidx.test 等）放进 test-classes
for aar in "$target"/aars-test/*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$target/aars/$(basename "$aar")" ] && continue
    name="$(basename "$aar" .aar)"
    mkdir -p "$work/test-$name"
    unzip -q -o "$aar" -d "$work/test-$name"
    if [ -f "$work/test-$name/classes.jar" ]; then
        unzip -q -o "$work/test-$name/classes.jar" -d "$target/test-classes"
    fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -J "$gen" -F "$target/resources.ap_" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zallatix.app
PROPS
