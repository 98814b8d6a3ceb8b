#!/usr/bin/env bash
# Maven 은 AAR 을 class path 에 넣지 않는다: 받은 AAR 을 풀어 클래스는 target/classes 로 옮기고,
# 리소스는 앱 리소스와 함께 Debian 의 aapt 로 묶어 target/app-res.apk 와 라이브러리 R 을 만든다.
set -euo pipefail
t="$1"; top="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/aapt"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$t/aar/$n"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d/x"
  for j in "$d"/x/classes.jar "$d"/x/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/x/res" ]; then
    cp -r "$d/x/res" "$d/res"
    # aapt v1 은 values 파일의 <id name="x"/> 를 못 읽는다.
    for v in "$d"/res/values*/*.xml; do [ -f "$v" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"; done
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app-res.apk" -J "$t/generated-sources/aapt" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
