#!/usr/bin/env bash
# Puts the npm files that assets/alphatab/sheetmusic.html loads into the packed assets:
# usage alphatab.sh <target-folder> <npm-cache-folder>
set -euo pipefail
DEST=$1; NPM=$2
ALPHATAB=1.8.4; JQUERY=4.1.0
M=$NPM/node_modules
ver() { [ -f "$M/$1/package.json" ] && node -p "require('$M/$1/package.json').version" || true; }
if [ "$(ver @coderline/alphatab)" != "$ALPHATAB" ] || [ "$(ver jquery)" != "$JQUERY" ]; then
  mkdir -p "$NPM"
  npm install --no-save --no-audit --no-fund --prefix "$NPM" "@coderline/alphatab@$ALPHATAB" "jquery@$JQUERY"
fi
A=$M/@coderline/alphatab/dist
mkdir -p "$DEST/font" "$DEST/soundfont"
cp "$A/alphaTab.min.js" "$DEST/"
cp "$A/font/Bravura.woff2" "$DEST/font/"
cp "$A/soundfont/sonivox.sf2" "$DEST/soundfont/"
cp "$M/jquery/dist/jquery.min.js" "$DEST/"
