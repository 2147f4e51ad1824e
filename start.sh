#!/bin/bash
# Starts the app (or a printer or PSAM example) under Robolectric, as if on one of the boards.
#   ./start.sh [app|printer|psam] [BOARD] [FILE] [-Drepeat=true -DsaveCode=true -Dseconds=N]
# BOARD: 2290 (default), 6225 (model RS51, needs the module config), 7885, 450, MtkM8, SM6115.
# FILE: for app, the card file the ID card module stand-in reads (default stubs/devices/card.txt);
#       for printer and psam, where the stand-in records what it received (default target/<mode>.log).
# The code's fixed paths stay: in a private mount namespace (run as root) a tmpfs over /sys holds
# the boards' power nodes and a tmpfs over /dev links the board's serial path to the device
# stand-in's pseudo-terminal. The board is picked through Build values the way DeviceUtils reads them.
set -e
cd "$(dirname "$0")"
MODE=${1:-app} BOARD=${2:-2290}
case $BOARD in
  2290)   SOC=SM2290     MODEL=RS35 DISPLAY=RS35 SDK=35 ID=/dev/ttyHS4  PRN=/dev/ttyHS1 ;;
  6225)   SOC=SM6225     MODEL=RS51 DISPLAY=RS51 SDK=35 ID=/dev/ttyHS2  PRN=/dev/ttyHS1 ;;
  7885)   SOC=Exynos7885 MODEL=P8   DISPLAY=P8   SDK=35 ID=/dev/ttyS2   PRN=/dev/ttyS0 ;;
  450)    SOC=450        MODEL=R450 DISPLAY=R450 SDK=28 ID=/dev/ttyMSM2 PRN=/dev/ttyMSM1 ;;
  MtkM8)  SOC=MT6762     MODEL=M8   DISPLAY=M8   SDK=35 ID=/dev/ttyS1   PRN=/dev/ttyS1 ;;
  SM6115) SOC=SM6115     MODEL=RS60 DISPLAY=RS60 SDK=35 ID=/dev/ttyHS1  PRN=/dev/ttyHS1 ;;
  *) echo "unknown board $BOARD" >&2; exit 1 ;;
esac
case $MODE in
  app)     DEVICE=idcard.py  PORT=$ID  TEST=StartApp     FILE=${3:-stubs/devices/card.txt} ;;
  printer) DEVICE=printer.py PORT=$PRN TEST=PrinterExample FILE=${3:-target/printer.log} ;;
  psam)    DEVICE=psam.py    PORT=$PRN TEST=PsamExample    FILE=${3:-target/psam.log} ;;
  *) echo "unknown mode $MODE" >&2; exit 1 ;;
esac
mvn -q test-compile
FILE=$(realpath "$FILE")
EXTRA="${*:4}"
export DEVICE PORT FILE EXTRA
exec unshare -m --propagation private bash -c '
  set -e
  old=$(mktemp -d)
  mount --bind /dev "$old"
  mount -t tmpfs tmpfs /dev
  for node in null zero full random urandom tty; do touch /dev/$node; mount --bind "$old/$node" /dev/$node; done
  mkdir /dev/pts /dev/shm
  mount -t devpts -o newinstance,ptmxmode=0666 devpts /dev/pts
  mount --bind "$old/shm" /dev/shm
  ln -s pts/ptmx /dev/ptmx
  ln -s /proc/self/fd /dev/fd
  mount -t tmpfs tmpfs /sys
  mkdir -p /sys/ruisike /sys/devices/platform/ruisike_gpio_demo /sys/devices/platform/soc/soc:ruisike_gpio_demo \
    /sys/devices/platform/soc/soc:meig_ruisike_demo \
    /sys/class/deviceControl/POWER_EN_ID_GPIO146 /sys/class/deviceControl/MCU_PWDN_EN_GPIO49
  python3 stubs/devices/$DEVICE "$PORT" "$FILE" &
  while [ ! -e "$PORT" ]; do sleep 0.1; done
  mvn -q surefire:test -Dtest='"$TEST"' -Dsoc='"$SOC"' -Dmodel='"$MODEL"' -Ddisplay='"$DISPLAY"' -Dsdk='"$SDK"' -DtrimStackTrace=false $EXTRA
  kill %1'
