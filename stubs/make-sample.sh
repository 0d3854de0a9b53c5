#!/usr/bin/env bash
# Stand-in: lays out DIR afresh as the installation that warupdate edits (DIR/install) and the
# repository it sets up (DIR/repo), since the web application itself is not had here.
# Usage: stubs/make-sample.sh DIR [APP]   (APP: the war's name, hi-ee by default)
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
dir=${1:?usage: make-sample.sh DIR [APP]}
app=${2:-hi-ee}
rm -rf "$dir"
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
install=$dir/install
system=$dir/repo/System

mkdir -p "$install/apache-tomcat-9/webapps" "$dir/tmp/hiee" "$system/Admin" "$system/Logs" "$system/Reports"
jar cfM "$install/apache-tomcat-9/webapps/$app.war" -C "$stubs/webapp" .
echo "Stand-in for the bundled database folder." > "$dir/tmp/hiee/README.txt"
jar cfM "$install/hiee.zip" -C "$dir/tmp" hiee
for bin in bin bin-windows-8 bin-windows-10; do
    mkdir -p "$install/hadoop/$bin"
    echo "Stand-in for the Hadoop $bin folder." > "$install/hadoop/$bin/README.txt"
done
cat > "$system/Admin/hive-site.xml" <<'XML'
<?xml version="1.0"?>
<!-- Stand-in: the repository's hive-site.xml, which warupdate moves into SparkHome/conf. -->
<configuration/>
XML
rm -rf "$dir/tmp"
