#!/bin/sh
# Lays out a sample update site in SITE from the built jar, with the project's own CopyOfMake:
#   SITE/launcher: versions.txt and 5.0/ holding OfysLauncher.jar and its index.txt;
#   SITE/ofys: versions.txt listing 1.0.0 and 1.1.0, each holding ofys.version, the product
#   stand-in as plugins/org.eclipse.equinox.launcher_<version>.jar, ofysApp.zip (the desktop app,
#   ofys.app/Contents/Resources/script with PATH_OFYS_LAUNCHER in it) and index.txt.
# Usage: stubs/make-site.sh SITE   (after mvn -B package)
set -e
site=${1:?usage: stubs/make-site.sh SITE}
top=$(cd "$(dirname "$0")/.." && pwd)
jar=$top/target/OfysLauncher.jar
[ -f "$jar" ] || { echo "build first: mvn -B package" >&2; exit 1; }
mkdir -p "$site"
site=$(cd "$site" && pwd)
rm -rf "$site/launcher" "$site/ofys"
work=$(mktemp -d)

mkdir -p "$site/launcher/5.0"
cp "$jar" "$site/launcher/5.0/"
printf '5.0\n' > "$site/launcher/versions.txt"
java -cp "$jar" ca.ralvivio.launcher.CopyOfMake "$site/launcher/5.0"

javac --release 8 -d "$work/classes" "$top/stubs/equinox/org/eclipse/equinox/launcher/Main.java"
mkdir -p "$work/app/ofys.app/Contents/Resources"
printf '#!/bin/sh\nexec java -jar "PATH_OFYS_LAUNCHER" "$@"\n' > "$work/app/ofys.app/Contents/Resources/script"
for v in 1.0.0 1.1.0; do
	d=$site/ofys/$v
	mkdir -p "$d/plugins"
	printf '%s' "$v" > "$d/ofys.version"
	jar cf "$d/plugins/org.eclipse.equinox.launcher_$v.jar" -C "$work/classes" .
	(cd "$work/app" && jar cfM "$d/ofysApp.zip" ofys.app)
	java -cp "$jar" ca.ralvivio.launcher.CopyOfMake "$d"
done
printf '1.0.0\n1.1.0\n' > "$site/ofys/versions.txt"
rm -rf "$work"
echo "site ready in $site"
